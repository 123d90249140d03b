/*
 * Shows the Money JSON round trip. A Ticket priced 4500 is written with MoneyJsonUtil, and tickets
 * are read back from a bare number, from {"money": n} and from a list. Each price read is then
 * passed to PriceUtil.isValidPrice.
 */
import com.meituan.mobile.movie.common.json.compatible.money.MoneyJsonUtil;
import com.meituan.mobile.movie.common.money.Money;
import com.meituan.mobile.movie.common.utils.PriceUtil;

import java.util.List;

/**
 * Writes a ticket with a Money price to JSON, reads it back from a bare number and from
 * {"money": n}, reads a list, and checks the prices.
 */
public class MoneyExample {

    public static class Ticket {
        private Money price;

        public Money getPrice() {
            return price;
        }

        public void setPrice(Money price) {
            this.price = price;
        }
    }

    public static void main(String[] args) {
        Ticket ticket = new Ticket();
        ticket.setPrice(Money.create(4500));
        // Prints {"price":4500.0}, since Money is written as its bare float amount.
        System.out.println("written:     " + MoneyJsonUtil.toJSONString(ticket));

        Ticket fromNumber = MoneyJsonUtil.parseObject("{\"price\":4500}", Ticket.class);
        Ticket fromObject = MoneyJsonUtil.parseObject("{\"price\":{\"money\":3800}}", Ticket.class);
        // Both forms read back as the same kind of Money, so getMoney gives 4500.0 and 3800.0.
        System.out.println("from number: " + fromNumber.getPrice().getMoney());
        System.out.println("from object: " + fromObject.getPrice().getMoney());

        // 0 and 2000000 lie outside the accepted range, so both print false, while 4500 prints
        // true.
        List<Ticket> tickets = MoneyJsonUtil.parseArray("[{\"price\":0},{\"price\":2000000}]", Ticket.class);
        for (Ticket each : tickets) {
            System.out.println("valid price " + each.getPrice().getMoney() + ": "
                    + PriceUtil.isValidPrice(each.getPrice()));
        }
        System.out.println("valid price 4500.0: " + PriceUtil.isValidPrice(fromNumber.getPrice()));
    }
}
