/*
 * Draws a two-state toggle from three bitmaps: a checked background, an unchecked background and a
 * sliding button, all read from layout attributes and scaled once in initAttrs. Touch events move
 * the button's left edge, btnLeft, within 0 to juli. While dragging, change clamps it and picks
 * the background from the half it sits in; on release, changeState snaps it to an end and notifies
 * the listener. setChecked moves the button directly without notifying anyone. switchState,
 * btnLeft and bgBmp together form the state that onDraw paints.
 */
package com.lz.keji.kq.support.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lz.keji.kq.support.R;

/**
 * 自定义Switch
 */

public class SlideSwitch extends View implements View.OnTouchListener {

    // 状态切换监听接口
    public interface OnChangeListener {
        // 状态改变时触发，用户可以根据checked参数来判断状态
        public void onChange(SlideSwitch slideSwitch, boolean checked);
    }

    /**
     * btnBmp is the button image, scaled to mbtWidth by mHeight; after initAttrs, bgBmp always
     * points at one of the two scaled backgrounds and is what onDraw paints.
     */
    private Bitmap btnBmp, bgBmp;

    private Bitmap bgBitmapCheck;//打开状态背景

    private Bitmap bgBitmapUncheck;//关闭状态背景

    /**
     * Horizontal change in x since the previous move event; changeState resets it to 0.
     */
    private int dis;//滑动的距离

    private int mWidth;
    private int mHeight;
    private int mbtWidth; // 按钮的宽度
    /**
     * Travel range of the button, mWidth minus mbtWidth, and juli / 2 is where the state flips.
     * Example: width 100 and button width 40 give juli 60 and a flip point of 30.
     */
    private int juli;

    private Paint paint;
    /**
     * lastX tracks the latest touch x, while downX keeps the x of ACTION_DOWN so changeState can
     * tell a tap from a drag.
     */
    private int lastX;
    private int downX;


    public SlideSwitch(Context context) {
        super(context);
    }

    /**
     * Sets up the paint and touch listener first, then loads and scales the bitmaps from the XML
     * attributes.
     */
    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttrs(attrs);
    }

    /**
     * Reports the fixed size taken from attributes or bitmaps and never consults the measure
     * specs, so parent constraints do not resize the switch.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置宽度
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background fills the view from the origin, and the button is drawn over it at
        // btnLeft, which is kept within 0 to juli.
        canvas.drawBitmap(bgBmp, 0, 0, paint); // 画背景
        canvas.drawBitmap(btnBmp, btnLeft, 0, paint); // 画按钮
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true); // 抗锯齿
        setOnTouchListener(this);
    }

    /**
     * Each dimension attribute defaults to 0, and 0 means using the natural size of the unchecked
     * background for width and height, or of the button bitmap for button width. Both backgrounds
     * are scaled to the view size and the button to full height, so the two layers line up when
     * drawn.
     */
    public void initAttrs(AttributeSet attrs) {
        TypedArray te = getContext().obtainStyledAttributes(attrs, R.styleable.SlideSwitch);
        int bgId = te.getResourceId(R.styleable.SlideSwitch_switch_checked_bg, 0);
        int bgId2 = te.getResourceId(R.styleable.SlideSwitch_switch_unchecked_bg, 0);
        int btnbgId = te.getResourceId(R.styleable.SlideSwitch_switch_button, 0);
        bgBitmapCheck = BitmapFactory.decodeResource(getResources(), bgId);
        bgBitmapUncheck = BitmapFactory.decodeResource(getResources(), bgId2);
        btnBmp = BitmapFactory.decodeResource(getResources(), btnbgId);
        mWidth = (int) te.getDimension(R.styleable.SlideSwitch_switch_width, 0);
        mHeight = (int) te.getDimension(R.styleable.SlideSwitch_switch_height, 0);
        mbtWidth = (int) te.getDimension(R.styleable.SlideSwitch_switch_button_width, 0);
        if (mWidth == 0)
            mWidth = bgBitmapUncheck.getWidth();
        if (mHeight == 0)
            mHeight = bgBitmapUncheck.getHeight();
        if (mbtWidth == 0)
            mbtWidth = btnBmp.getWidth();
        bgBitmapCheck = Bitmap.createScaledBitmap(bgBitmapCheck, mWidth, mHeight, true);
        bgBitmapUncheck = Bitmap.createScaledBitmap(bgBitmapUncheck, mWidth, mHeight, true);
        // Starts in the unchecked look, matching switchState false and btnLeft 0.
        bgBmp = bgBitmapUncheck;
        btnBmp = Bitmap.createScaledBitmap(btnBmp, mbtWidth, mHeight, true);
        juli = mWidth - mbtWidth;//当前view不能覆盖父控件的，按钮可移动的范围
        te.recycle();
    }


    private int btnLeft = 0; // 按钮所处X轴位置，从0到juli

    /**
     * Returns true for every event, so the view keeps receiving the MOVE and UP events of a
     * gesture after it consumes DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = lastX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP:
                lastX = (int) event.getX();
                changeState(); // 改变状态
                break;

            case MotionEvent.ACTION_MOVE:
                // Adds only the step since the last move, so the button follows the finger
                // relatively instead of jumping to the touch point.
                dis = (int) (event.getX() - lastX);
                lastX = (int) event.getX();
                btnLeft += dis;
                change();

                break;

        }
        return true;
    }

    /**
     * 大图切换状态
     */
    public void changeState() {
        // Positions are truncated to int, so both ranges reduce to lastX equal to downX. Only a
        // release at the exact press x counts as a tap, which jumps the button to the opposite end
        // and flips the state.
        if (lastX - downX > -1 && lastX - downX <= 0 || lastX - downX < 1 && lastX - downX >= 0) {// 移动距离太短，当作点击处理
            if (switchState) {
                btnLeft = 0;
            } else {
                btnLeft = juli;
            }
            switchState = !switchState;
        }
        // Snaps to the nearer end. With juli 60, a release at btnLeft 35 goes to 60 and checked,
        // while a release at 29 goes to 0 and unchecked.
        if (btnLeft >= (juli / 2)) {
            btnLeft = juli;
            switchState = true;
        } else if (btnLeft < (juli / 2)) {
            btnLeft = 0;
            switchState = false;
        }
        if (switchState) {
            bgBmp = bgBitmapCheck;
        } else {
            bgBmp = bgBitmapUncheck;
        }
        // Fires on every release, even when the state ends up unchanged.
        if (mListener != null) {
            mListener.onChange(this, switchState);
        }
        invalidate(); // 重绘控件
        dis = 0;
    }

    /**
     * 小图滑动状态
     */
    public void change() {
        // Runs on each move: clamps btnLeft to 0..juli and updates switchState and the background
        // live, but does not notify the listener; only changeState does that.
        if (btnLeft > juli) { // 按钮的左边不能超过最右边
            btnLeft = juli;
        }
        if (btnLeft < 0) { // 按钮的左边不能超过最左边
            btnLeft = 0;
        }
        if (btnLeft >= (juli / 2)) {
            switchState = true;
        } else if (btnLeft < (juli / 2)) {
            switchState = false;
        }
        if (switchState) {
            bgBmp = bgBitmapCheck;
        } else {
            bgBmp = bgBitmapUncheck;
        }
        invalidate(); // 重绘控件

    }

    //根据状态切换开关打开状态
    private boolean switchState = false;

    public boolean getChecked() {
        return switchState;
    }

    /**
     * Puts the button at the matching end and repaints without calling the listener, so
     * programmatic changes do not trigger onChange.
     */
    public void setChecked(boolean check) {
        if (check) {
            btnLeft = juli;
            switchState = true;
            bgBmp = bgBitmapCheck;
        } else {
            btnLeft = 0;
            switchState = false;
            bgBmp = bgBitmapUncheck;
        }
        invalidate(); // 重绘控件
    }

    /**
     * Kept until it is replaced or cleared by removeChangeListener; null means no notification is
     * sent.
     */
    private OnChangeListener mListener = null;

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public void removeChangeListener() {
        mListener = null;
    }

}
