/*
 * Checks that isValidPrice accepts only amounts strictly between 0 and 1,000,000 and rejects null.
 */
package com.meituan.mobile.movie.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meituan.mobile.movie.common.money.Money;

import org.junit.Test;

public class PriceUtilTest {

    @Test
    public void acceptsPricesStrictlyBetweenZeroAndOneMillion() {
        assertFalse(PriceUtil.isValidPrice(null));
        // 0 and 1000000 are the excluded bounds, and 1 and 999999 are the nearest accepted values.
        assertFalse(PriceUtil.isValidPrice(Money.create(0)));
        assertTrue(PriceUtil.isValidPrice(Money.create(1)));
        assertTrue(PriceUtil.isValidPrice(Money.create(999999)));
        assertFalse(PriceUtil.isValidPrice(Money.create(1000000)));
    }
}
