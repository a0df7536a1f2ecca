/*
 * Lays out up to nine image views in square cells sized from the width it is given. setUrlList
 * rebuilds the child views, and onMeasure and onLayout both derive the column count and cell size
 * from the current child count, so the grid's shape follows the number of images.
 */
package com.lz.keji.kq.support.utils.widget.ninegridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.utils.PrivateImageLoader;

import java.util.List;

/**
 * 九宫格图片：最多九张，一张时显示较大的一张，四张时2x2，其余每行三张。
 * 宽度取父布局给的宽度，高度按行数计算。
 */
public class NineGridLayout extends ViewGroup {
    /**
     * 图片间距
     */
    private final int gap;

    public NineGridLayout(Context context) {
        this(context, null);
    }

    public NineGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * getResources().getDisplayMetrics().density);
    }

    /**
     * 设置要显示的图片地址，超过九张只显示前九张
     */
    public void setUrlList(List<String> urlList) {
        // The earlier children are removed first, so each call replaces the whole grid.
        removeAllViews();
        for (int i = 0; i < Math.min(urlList.size(), 9); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);
            PrivateImageLoader.getInstance(urlList.get(i), imageView, R.mipmap.empty_pic);
        }
    }

    private int columns() {
        // Four images use two columns of the three-column cell size, so that 2x2 grid does not
        // fill the full width.
        return getChildCount() == 1 ? 1 : getChildCount() == 4 ? 2 : 3;
    }

    /**
     * 格子边长：三列时的宽度，一张图时占两格
     */
    private int cellSize(int width) {
        // Example: 300px of content and a 12px gap give a cell of (300-24)/3 = 92, and a single
        // image gets 2*92+12 = 196, exactly two cells plus one gap.
        int cell = (width - 2 * gap) / 3;
        return getChildCount() == 1 ? 2 * cell + gap : cell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int cell = cellSize(width - getPaddingLeft() - getPaddingRight());
        // Rounds up: five images in three columns give (5+2)/3 = 2 rows; no children gives 0 rows.
        int rows = (count + columns() - 1) / columns();
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        // Two 92px rows make 2*92 + 12 = 196, with no gap after the last row.
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(getWidth() - getPaddingLeft() - getPaddingRight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i sits in column i % columns() and row i / columns(), each step being one cell
            // plus one gap.
            int left = getPaddingLeft() + i % columns() * (cell + gap);
            int top = getPaddingTop() + i / columns() * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
