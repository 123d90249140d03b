package com.meituan.mobile.movie.common.utils;

import com.meituan.mobile.movie.common.money.Money;

/**
 * Description: 票价工具类 <br/>
 *
 */
public class PriceUtil {

    /**
     * 票价最大值
     */
    private static final int PRICE_MAX = 1000000;

    /**
     * 是否是有效的价格
     * @param p 票价
     * @return 是否是有效的价格
     */
    public static boolean isValidPrice(Money p) {
        if(p == null) {
            return false;
        }
        // Both bounds are exclusive, so 0 and PRICE_MAX itself are rejected.
        return p.toFloatValue() > 0 && p.toFloatValue()<PRICE_MAX;
    }

}
