/*
 * Wraps each row of the caller's adapter in a SwipeRow whose menu view sits just past the row's
 * right edge, and slides content and menu left together to reveal it. dispatchTouchEvent tracks
 * the pressed row, decides once per gesture whether it is a horizontal swipe, and keeps at most
 * one open row in openRow, which MenuAdapter clears whenever that row is rebound. It extends
 * PullableListView, so it can also be the content of a PullToRefreshLayout.
 */
package com.lz.keji.kq.support.utils.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lz.keji.kq.support.utils.widget.pulltorefresh.pullableview.PullableListView;

/**
 * 可左滑显示菜单的ListView。每行由SwipeMenuCreator生成菜单放在内容右边，左滑超过菜单一半宽度松手后
 * 菜单打开；点菜单项回调OnMenuItemClickListener并收起；有菜单打开时，点别处只收起菜单。
 */
public class SwipeMenuListView extends PullableListView {

    /**
     * position is the row's adapter position, and index is the item's place in the menu's item
     * list.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Read when each SwipeRow is built, so it must be set before the adapter creates rows; rows
     * built without it keep an empty menu.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int touchSlop;
    /**
     * 按下的行、打开着的行
     */
    private SwipeRow touchRow, openRow;
    private float downX, downY;
    /**
     * 本次手势是否已判断方向、是否在横向滑动、是否只用来收起菜单
     */
    private boolean decided, swiping, swallow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                decided = swiping = swallow = false;
                // pointToPosition gives -1 off any row, and getChildAt returns null for that
                // out-of-range index, so touchRow is null there and on any child that is not a
                // SwipeRow.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                // The revealed menu spans from getRight() - offset to the right edge; e.g. a
                // 1080px row open by 300 keeps touches with x >= 780.
                if (openRow != null && !(touchRow == openRow && downX >= openRow.getRight() - openRow.offset)) {
                    // 没点在打开的菜单上：收起菜单，这次手势不再处理
                    openRow.setOffset(0);
                    openRow = null;
                    // Returning true without calling super hides the whole gesture from the list,
                    // so the tap neither clicks a row nor scrolls.
                    swallow = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (swallow) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!decided && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    decided = true;
                    // Decided once, at the first move past the slop; while a row is open no
                    // gesture becomes a swipe, so a touch on the open menu reaches its buttons
                    // through super.
                    swiping = openRow == null && touchRow != null && mMenuCreator != null && Math.abs(dx) > Math.abs(dy);
                    if (swiping) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (swiping) {
                    // offset is the leftward drag clamped to the menu width: with a 300px menu,
                    // dx=-200 gives 200, dx=-500 gives 300, and any rightward drag gives 0.
                    touchRow.setOffset((int) Math.max(0, Math.min(touchRow.menuView.getWidth(), -dx)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swallow) {
                    return true;
                }
                if (swiping) {
                    // Snaps at the halfway point: with a 300px menu, 200 opens fully and 100
                    // closes.
                    boolean open = touchRow.offset > touchRow.menuView.getWidth() / 2;
                    touchRow.setOffset(open ? touchRow.menuView.getWidth() : 0);
                    openRow = open ? touchRow : null;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 一行：内容加右边的菜单，左滑时两者一起左移
     */
    private class SwipeRow extends ViewGroup {
        /**
         * Each row owns its own SwipeMenu, filled once by the creator, so items are not shared
         * between rows.
         */
        private final SwipeMenu menu = new SwipeMenu();
        private final LinearLayout menuView;
        private View content;
        private int position;
        private int offset;

        SwipeRow(Context context) {
            super(context);
            if (mMenuCreator != null) {
                mMenuCreator.create(menu);
            }
            menuView = new LinearLayout(context);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView itemView = new ImageView(context);
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                // The listener reads the row's position field at click time, so a recycled row
                // reports the position it is bound to now.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOffset(0);
                        openRow = null;
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                // Index 0 draws the content below the menu view; an old content view is removed
                // only when the adapter returns a different one.
                addView(view, 0);
            }
        }

        void setOffset(int offset) {
            this.offset = offset;
            // Moves by translation only, so no new measure or layout is needed; content must
            // already be set.
            content.setTranslationX(-offset);
            menuView.setTranslationX(-offset);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int height = content.getMeasuredHeight();
            // The menu measures to the sum of its button widths and is forced to the content's
            // height.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, content.getMeasuredHeight());
            // Starting at x = width, the menu lies just outside the visible row until setOffset
            // moves it in.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        }
    }

    /**
     * 把调用者的Adapter的每一行包进SwipeRow，其余都交给原Adapter
     */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every view this adapter returns is a SwipeRow, so a recycled convertView can be
            // cast; ListView recycles by getItemViewType, so the reused content matches the
            // wrapped adapter's type.
            SwipeRow row = convertView == null ? new SwipeRow(getContext()) : (SwipeRow) convertView;
            // Passing the old content as convertView lets the wrapped adapter reuse its own row
            // view.
            row.setContent(adapter.getView(position, row.content, parent));
            row.position = position;
            // 行被复用或数据刷新时收起菜单
            row.setOffset(0);
            if (openRow == row) {
                openRow = null;
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers register on the wrapped adapter, so its notifyDataSetChanged refreshes
            // this list.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
