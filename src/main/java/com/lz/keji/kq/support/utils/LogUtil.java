/*
 * Wraps android.util.Log with one fixed tag per instance; String.valueOf turns a null message into
 * "null" instead of failing.
 */
package com.lz.keji.kq.support.utils;

import android.util.Log;

/**
 * 带标签的日志
 */
public class LogUtil {

    private String tag;

    public LogUtil(String tag) {
        this.tag = tag;
    }

    public void i(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void e(Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
