/*
 * Checks that MoneyJsonUtil writes a Money field as a bare number, with optional writer features.
 * It checks that Money is read back from either a bare number or a {"money": n} object, also as
 * Map values through a TypeReference. It checks that parseArray gives a list, or null for null
 * input.
 */
package com.meituan.mobile.movie.common.json.compatible.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.meituan.mobile.movie.common.money.Money;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MoneyJsonUtilTest {

    // Not public, so fastjson writes it reflectively and hands a null price to MoneySerializer.
    static class Ticket {
        private Money price;

        public Money getPrice() {
            return price;
        }

        public void setPrice(Money price) {
            this.price = price;
        }
    }

    @Test
    public void writesMoneyAsBareNumber() {
        Ticket ticket = new Ticket();
        ticket.setPrice(Money.create(1250));
        // The float amount keeps its decimal point, so 1250 appears as 1250.0, and PrettyFormat
        // indents with a tab.
        assertEquals("{\"price\":1250.0}", MoneyJsonUtil.toJSONString(ticket));
        assertEquals("{\n\t\"price\":1250.0\n}",
                MoneyJsonUtil.toJSONString(ticket, SerializerFeature.PrettyFormat));
        // A null price is written as null when WriteMapNullValue is set.
        assertEquals("{\"price\":null}",
                MoneyJsonUtil.toJSONString(new Ticket(), SerializerFeature.WriteMapNullValue));
    }

    @Test
    public void readsMoneyFromNumberOrMoneyObject() {
        assertEquals(1250f, MoneyJsonUtil.<Ticket>parseObject("{\"price\":1250}", Ticket.class)
                .getPrice().getMoney(), 0);
        assertEquals(99.5f, MoneyJsonUtil.<Ticket>parseObject("{\"price\":{\"money\":99.5}}", Ticket.class)
                .getPrice().getMoney(), 0);
        // The TypeReference keeps the Map's value type, so each value, bare or wrapped, becomes a
        // Money.
        Map<String, Money> prices = MoneyJsonUtil.parseObject("{\"adult\":12,\"child\":{\"money\":6}}",
                new TypeReference<Map<String, Money>>() {
                });
        assertEquals(12f, prices.get("adult").getMoney(), 0);
        assertEquals(6f, prices.get("child").getMoney(), 0);
    }

    @Test
    public void parseArrayGivesListOrNull() {
        // The bare and wrapped forms may be mixed within one array.
        List<Ticket> tickets = MoneyJsonUtil.parseArray("[{\"price\":1},{\"price\":{\"money\":2}}]", Ticket.class);
        assertEquals(2, tickets.size());
        assertEquals(1f, tickets.get(0).getPrice().getMoney(), 0);
        assertEquals(2f, tickets.get(1).getPrice().getMoney(), 0);
        // A null string and the JSON text "null" both give null, not an empty list.
        assertNull(MoneyJsonUtil.parseArray(null, Ticket.class));
        assertNull(MoneyJsonUtil.parseArray("null", Ticket.class));
    }
}
