/*
 * Callbacks for drag offsets, a fling's start point and velocity, and a scale factor about a focus
 * point.
 */
package com.lz.keji.kq.support.utils.widget.picutils.gestures;

public interface OnGestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
            float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
