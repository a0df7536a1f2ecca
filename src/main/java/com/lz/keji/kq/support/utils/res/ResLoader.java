/*
 * Resolves string and color resources through the application-wide context from
 * PrivateGroupApplication, so callers need no Context of their own.
 */
package com.lz.keji.kq.support.utils.res;

import android.support.v4.content.ContextCompat;

import com.lz.keji.kq.support.PrivateGroupApplication;

/**
 * 读取应用资源
 */
public class ResLoader {

    public static String getString(int resId) {
        return PrivateGroupApplication.getPrivateContext().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(PrivateGroupApplication.getPrivateContext(), resId);
    }
}
