/*
 * Holds the ordered menu items of one swiped row; getMenuItems returns the live list, so callers
 * see later additions.
 */
package com.lz.keji.kq.support.utils.widget.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行左滑后显示的菜单，由SwipeMenuCreator填入菜单项
 */
public class SwipeMenu {
    private List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
