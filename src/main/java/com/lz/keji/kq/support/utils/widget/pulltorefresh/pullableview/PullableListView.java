/*
 * Tells PullToRefreshLayout, through the Pullable checks, when the list sits at its top or bottom
 * edge.
 */
package com.lz.keji.kq.support.utils.widget.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 没有条目或第一项完全在顶部时可以下拉
     */
    @Override
    public boolean canPullDown() {
        if (getCount() == 0) {
            return true;
        }
        // A top at the padding edge means the first row is fully shown; a list with items but no
        // laid-out children yet returns false.
        return getFirstVisiblePosition() == 0 && getChildCount() > 0
                && getChildAt(0).getTop() >= getPaddingTop();
    }

    /**
     * 最后一项完全可见时可以上拉
     */
    @Override
    public boolean canPullUp() {
        if (getCount() == 0 || getChildCount() == 0) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        // When all rows fit on screen, both checks can be true at the same time.
        return getLastVisiblePosition() == getCount() - 1
                && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
