/*
 * Contract for a detector fed MotionEvents that reports to an OnGestureListener and exposes its
 * scaling state.
 */
package com.lz.keji.kq.support.utils.widget.picutils.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean isScaling();

    boolean onTouchEvent(MotionEvent ev);

    void setOnGestureListener(OnGestureListener listener);
}
