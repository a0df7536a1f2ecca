/*
 * Divides doubles through BigDecimal with a fixed scale and rounding mode.
 */
package com.lz.keji.kq.support.utils;

import java.math.BigDecimal;

/**
 * 精确的算术运算
 */
public class ArithUtil {

    /**
     * 除法保留的小数位数
     */
    private static final int DEF_DIV_SCALE = 10;

    /**
     * v1 / v2，保留 10 位小数，四舍五入
     */
    public static double div(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Double.toString gives the short decimal form, so 0.1 is divided as exactly 0.1. div(1,
        // 3) gives 0.3333333333, and a zero v2 throws ArithmeticException.
        return b1.divide(b2, DEF_DIV_SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
