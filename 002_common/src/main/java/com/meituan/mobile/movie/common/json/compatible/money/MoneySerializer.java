/*
 * Acts as fastjson's writer and reader for Money, keeping the older wire form. On write, a Money
 * becomes the bare number from getMoney(), and any other object becomes null. On read, either a
 * bare number or an object with a "money" key is accepted, and the result is rebuilt through
 * Money.create. The single INSTANCE holds no fields and is shared by both configs in
 * MoneyJsonUtil.
 */
package com.meituan.mobile.movie.common.json.compatible.money;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.meituan.mobile.movie.common.money.Money;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 功能描述 ：<br>
 * 兼容老版本的Money的序列化与反序列化<br>
 */
public class MoneySerializer implements ObjectSerializer, ObjectDeserializer {
    public static final MoneySerializer INSTANCE = new MoneySerializer();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Parses the whole value at the current position, so a number arrives as a Number and an
        // object arrives as a Map for the checks below.
        Object object = parser.parse(fieldName);
        // Stays 0 when the value is null, or is neither numeric nor a Map, so such input yields
        // Money.create(0).
        float fenPrice = 0;
        // The check runs on toString, so 3500 and a numeric string such as "12.5" both pass,
        // giving 3500.0f and 12.5f.
        if (object != null && NumberUtils.isNumber(object.toString())) {
            fenPrice = Float.parseFloat(object.toString());
        } else if (object != null && object instanceof Map) {
            // Example: {"money":3500} gives 3500.0f; any other keys in the object are ignored.
            fenPrice = Float.parseFloat(((Map) object).get("money").toString());
        }

        return (T) Money.create(fenPrice);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName,
                      Type fieldType, int features) throws IOException {
        SerializeWriter out = serializer.getWriter();

        if (object instanceof Money) {
            //老版本中的Money被直接序列化为一个number
            String fenPriceString = JSON.toJSONString(((Money) object).getMoney());
            out.write(fenPriceString);
        } else {
            // Non-Money input is written as JSON null.
            out.writeNull();
        }
    }

}
