/*
 * A lazily created singleton that holds precompiled phone-number patterns for checking input.
 */
package com.lz.keji.kq.support.utils;

import java.util.regex.Pattern;

/**
 * 字符串校验
 */
public class StringHelper {

    private static StringHelper instance;
    private final Pattern mobile = Pattern.compile("^1[3-9]\\d{9}$");
    private final Pattern elevenDigits = Pattern.compile("^\\d{11}$");

    public static synchronized StringHelper getInstance() {
        if (instance == null) {
            instance = new StringHelper();
        }
        return instance;
    }

    /**
     * @param phone  号码
     * @param strict true 时须为 1[3-9] 开头的 11 位手机号，false 时 11 位数字即可
     */
    public boolean isPhoneNumber(String phone, boolean strict) {
        if (phone == null) {
            return false;
        }
        // Example: "12345678901" passes the loose check but fails the strict one, because the
        // second digit must be 3 to 9. A null phone is rejected before any matching.
        return (strict ? mobile : elevenDigits).matcher(phone).matches();
    }
}
