package com.meituan.mobile.movie.common.money;

/**
 * An amount of money, the price in fen.
 */
public class Money {

    private final float money;

    private Money(float money) {
        this.money = money;
    }

    public static Money create(float money) {
        return new Money(money);
    }

    public float getMoney() {
        return money;
    }

    public float toFloatValue() {
        return money;
    }
}
