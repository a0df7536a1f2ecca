/*
 * Callback contract a list can use to report taps and long presses, together with the item
 * position.
 */
package com.lz.keji.kq.support.ui.activity.pick.listener;

import android.view.View;

public interface OnRecyclerViewClickListener {

    /***
     *  正常点击事件
     * */
    void onItemClick(View v, int position);

    /**
     * 长按点击事件
     * **/
    void onItemLongClick(View v, int position);

}
