/*
 * Routes fastjson serialization and parsing through MoneySerializer so that every Money in an
 * object graph is written and read in its older form. Each public method delegates to a private
 * helper, which first maps Money.class to MoneySerializer.INSTANCE on one shared SerializeConfig
 * or ParserConfig and then calls fastjson with that config. Registering again on each call
 * replaces the same entry with the same instance. parseArray drives a DefaultJSONParser directly
 * to fill a list of the given element type.
 */
package com.meituan.mobile.movie.common.json.compatible.money;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.meituan.mobile.movie.common.money.Money;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：<br> 兼容老版本的Money的序列化与反序列化
 */
public class MoneyJsonUtil {

    /**
     * Shared by both toJson overloads; Money.class is mapped to MoneySerializer before each use.
     */
    private static final SerializeConfig config = new SerializeConfig();

    /**
     * Shared by both toBean overloads and by parseArray, each of which registers the Money
     * deserializer first.
     */
    private static final ParserConfig parserConfig = new ParserConfig();

    private static String toJson(Object object) {
        config.put(Money.class, MoneySerializer.INSTANCE);
        return JSON.toJSONString(object, config);
    }

    private static String toJson(Object object, SerializerFeature feature) {
        config.put(Money.class, MoneySerializer.INSTANCE);
        return JSON.toJSONString(object, config, feature);
    }

    private static <T> T toBean(String jsonString, Class<T> clazz) {
        parserConfig.putDeserializer(Money.class, MoneySerializer.INSTANCE);
        return JSON.parseObject(jsonString, clazz, parserConfig, JSON.DEFAULT_PARSER_FEATURE);
    }


    /**
     * Taking the Type from the reference keeps generic targets such as a list of beans intact, so
     * Money fields nested inside them still use MoneySerializer.
     */
    private static <T> T toBean(String jsonString, TypeReference<?> typeReference) {
        parserConfig.putDeserializer(Money.class, MoneySerializer.INSTANCE);
        return JSON.parseObject(jsonString, typeReference.getType(), parserConfig, JSON.DEFAULT_PARSER_FEATURE);
    }

    public static String toJSONString(Object object) {
        return toJson(object);
    }

    public static String toJSONString(Object object, SerializerFeature feature) {
        return toJson(object, feature);
    }

    public static <T> T parseObject(String jsonString, Class<T> clazz) {
        return toBean(jsonString, clazz);
    }

    public static <T> T parseObject(String jsonString, TypeReference<?> typeReference) {
        return toBean(jsonString, typeReference);
    }

    /**
     * Returns null for null text or for a top-level JSON null; otherwise returns a new list filled
     * with elements parsed as clazz.
     */
    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        parserConfig.putDeserializer(Money.class, MoneySerializer.INSTANCE);
        List<T> list = null;
        if (text == null) {
            return null;
        }

        DefaultJSONParser parser = new DefaultJSONParser(text, parserConfig);
        JSONLexer lexer = parser.getLexer();

        // A literal null is consumed without creating a list, so list stays null and is returned
        // as such.
        if (lexer.token() == JSONToken.NULL) {
            lexer.nextToken();
        } else {
            list = new ArrayList<T>();
            parser.parseArray(clazz, list);

            // Resolves pending reference tasks recorded while parsing against the filled list
            // before it is returned.
            parser.handleResovleTask(list);
        }

        parser.close();
        return list;
    }
}
