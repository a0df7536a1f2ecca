/*
 * Describes one swipe menu button, read when SwipeMenuListView builds each row's menu.
 */
package com.lz.keji.kq.support.utils.widget.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * 菜单项：背景、宽度(px)、图标
 */
public class SwipeMenuItem {
    private Context mContext;
    private Drawable background;
    private Drawable icon;
    private int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Used as the exact pixel width of the button.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Resolves the drawable at once through the stored context, so the resource must exist when
     * this is called.
     */
    public void setIcon(int resId) {
        icon = ContextCompat.getDrawable(mContext, resId);
    }
}
