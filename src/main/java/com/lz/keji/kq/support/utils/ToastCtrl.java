/*
 * A singleton that shows toasts from any thread by posting them to a Handler on the main looper,
 * using the application context so no activity is needed.
 */
package com.lz.keji.kq.support.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lz.keji.kq.support.PrivateGroupApplication;

/**
 * 提示控制，可在任意线程调用，提示在主线程显示
 */
public class ToastCtrl {

    private static ToastCtrl instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ToastCtrl getInstance() {
        if (instance == null) {
            instance = new ToastCtrl();
        }
        return instance;
    }

    /**
     * @param duration Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
     */
    public void showToast(final int duration, final String text) {
        // Even a call made on the main thread is posted, so the toast appears on a later turn of
        // the message loop. PrivateGroupApplication.onCreate must have set the context before the
        // runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PrivateGroupApplication.getPrivateContext(), text, duration).show();
            }
        });
    }
}
