/*
 * Holds shared int constants: two platform-version flags and one crop intent code.
 */
package com.lz.keji.kq.support.utils.imgcrop;

/**
 * App constant，app 常用常量
 */
public class AppConstant {
    public static final int KITKAT_LESS = 0;
    public static final int KITKAT_ABOVE = 1;

    public static final int INTENT_CROP = 2;
}
