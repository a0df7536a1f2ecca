/*
 * Wraps one shared Gson instance that parses JSON text into a given class, giving null when the
 * text is malformed.
 */
package com.lz.keji.kq.support.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * JSON解析工具类
 */
public class GsonUtil {

    public static Gson gson = new Gson();

    /**
     * 解析json串为对象，解析失败时返回null
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        T t = null;
        try {
            // Only JsonSyntaxException is caught, and t stays null in that case.
            t = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return t;
    }
}
