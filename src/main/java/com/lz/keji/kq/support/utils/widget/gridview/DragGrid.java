/*
 * A long press on any item after the first, when enabled, draws that item view into a translucent
 * bitmap on the grid's overlay, hides the view and sets dragPosition. While dragPosition is not
 * -1, dispatchTouchEvent consumes the whole gesture: the bitmap follows the finger, and
 * DragAdapter.exchange is called each time the finger crosses another item. The adapter set on
 * this grid must be a DragAdapter, since it is cast on every drag.
 */
package com.lz.keji.kq.support.utils.widget.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lz.keji.kq.support.utils.widget.gridview.adapter.DragAdapter;

/**
 * 可长按拖动排序的GridView（显示全部行）。长按后条目的图像跟随手指，经过别的位置时
 * 通过DragAdapter.exchange换位，原位置留空；松手后显示放下的条目。第一项固定不动。
 */
public class DragGrid extends GridView {
    /**
     * Off by default; setCanLongClickAble must turn it on before a long press can start a drag.
     */
    private boolean canLongClick = false;
    /**
     * 正在拖动的条目位置，-1表示没有拖动
     */
    private int dragPosition = -1;
    private BitmapDrawable dragImage;
    /**
     * downX/downY hold the last ACTION_DOWN point; offsetX/offsetY are where the finger sits
     * inside the dragged item, so the image does not jump to the finger.
     */
    private int downX, downY, offsetX, offsetY;

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the press unconsumed, and position 0 is never dragged.
                if (!canLongClick || position < 1) {
                    return false;
                }
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setCanLongClickAble(boolean canLongClick) {
        this.canLongClick = canLongClick;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    private void startDrag(View view, int position) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        dragImage = new BitmapDrawable(getResources(), bitmap);
        dragImage.setAlpha(200);
        // Example: a finger down at x=130 on an item whose left edge is 100 gives offsetX=30, so
        // the image's left edge stays 30px left of the finger.
        offsetX = downX - view.getLeft();
        offsetY = downY - view.getTop();
        moveImage(downX, downY);
        getOverlay().add(dragImage);
        view.setVisibility(View.INVISIBLE);
        dragPosition = position;
        ((DragAdapter) getAdapter()).setShowDropItem(false);
        // 拖动时不让外层的滚动页面拦截
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void moveImage(int x, int y) {
        dragImage.setBounds(x - offsetX, y - offsetY, x - offsetX + dragImage.getBitmap().getWidth(),
                y - offsetY + dragImage.getBitmap().getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Recorded even when no drag is active, because the long press fires later in the same
        // gesture and startDrag reads this point.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        }
        if (dragPosition == -1) {
            return super.dispatchTouchEvent(ev);
        }
        DragAdapter adapter = (DragAdapter) getAdapter();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveImage(x, y);
                int position = pointToPosition(x, y);
                // pointToPosition returns -1 over gaps, so gaps and slot 0 are skipped; e.g.
                // moving from 3 onto 5 calls exchange(3, 5) and then tracks 5.
                if (position > 0 && position != dragPosition) {
                    adapter.exchange(dragPosition, position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Either up or cancel ends the drag, so the overlay image is never left behind.
                getOverlay().remove(dragImage);
                dragImage = null;
                dragPosition = -1;
                adapter.setShowDropItem(true);
                adapter.notifyDataSetChanged();
                break;
        }
        invalidate();
        return true;
    }
}
