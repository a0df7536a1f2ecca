/*
 * Single callback that receives a SwipeMenu to build or fill.
 */
package com.lz.keji.kq.support.utils.widget.swipemenu;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
