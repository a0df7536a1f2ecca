/*
 * Wraps one pullable content view between a header and a footer text view and shifts all three
 * vertically by offset. dispatchTouchEvent watches each gesture; once a vertical drag starts while
 * idle and the content reports it can be pulled, the layout takes over the gesture, and release
 * decides on up or cancel whether to call onRefresh or onLoadMore. The state field blocks new
 * pulls until a finish call and its delayed reset return it to IDLE.
 */
package com.lz.keji.kq.support.utils.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.keji.kq.support.utils.widget.pulltorefresh.pullableview.Pullable;

/**
 * 下拉刷新、上拉加载的布局，里面放一个实现了Pullable的View。
 * 内容下拉超过头部高度松手刷新，上拉超过底部高度松手加载；
 * refreshFinish/loadmoreFinish显示结果半秒后收起。
 */
public class PullToRefreshLayout extends ViewGroup {

    /**
     * The listener must later call refreshFinish or loadmoreFinish; until it does, the layout
     * stays refreshing or loading and starts no new pull.
     */
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * Only IDLE allows a new pull; DONE lasts for DONE_DELAY.
     */
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2, DONE = 3;
    /**
     * 结果显示的时间
     */
    private static final int DONE_DELAY = 500;

    private OnRefreshListener mListener;
    private int state = IDLE;
    private View pullableView;
    private TextView headerView, footerView;
    /**
     * 内容的偏移，大于0显示头部，小于0显示底部
     */
    private float offset;
    /**
     * 头部、底部的高度，也是松手刷新的距离
     */
    private final int threshold;
    private final int touchSlop;
    private float downX, downY, lastY;
    /**
     * 本次手势是否在拉动，是否是横向滑动（横向时不拉动）
     */
    private boolean pulling, horizontal, pullDown;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60dp, so 120px at density 2.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content must be the first child declared in XML, since the tip views are added after
        // it, and it must implement Pullable because dispatchTouchEvent casts it.
        pullableView = getChildAt(0);
        headerView = createTip("下拉刷新");
        footerView = createTip("上拉加载");
    }

    private TextView createTip(String text) {
        TextView tip = new TextView(getContext());
        tip.setGravity(Gravity.CENTER);
        tip.setTextColor(Color.GRAY);
        tip.setText(text);
        addView(tip);
        return tip;
    }

    /**
     * 刷新结束，0表示成功
     */
    public void refreshFinish(int refreshResult) {
        // Ignored unless a refresh is running, so a late or repeated call cannot collapse the
        // layout in another state.
        if (state == REFRESHING) {
            finish(headerView, refreshResult == 0 ? "刷新成功" : "刷新失败");
        }
    }

    /**
     * 加载结束，0表示成功
     */
    public void loadmoreFinish(int refreshResult) {
        if (state == LOADING) {
            finish(footerView, refreshResult == 0 ? "加载成功" : "加载失败");
        }
    }

    private void finish(TextView tip, String text) {
        state = DONE;
        tip.setText(text);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                state = IDLE;
                setOffset(0);
            }
        }, DONE_DELAY);
    }

    private void setOffset(float offset) {
        this.offset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        // The tips are exactly threshold tall and the content fills the whole layout, so the tips
        // only show once offset moves the content.
        int tip = MeasureSpec.makeMeasureSpec(threshold, MeasureSpec.EXACTLY);
        pullableView.measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        headerView.measure(width, tip);
        footerView.measure(width, tip);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: offset 50 with threshold 120 puts the header at -70..50 with 50px of it
        // showing, and the content from 50 down.
        int y = (int) offset;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        headerView.layout(0, y - threshold, width, y);
        pullableView.layout(0, y, width, y + height);
        footerView.layout(0, y + height, width, y + height + threshold);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                pulling = false;
                // pullDown is not reset here; it is only read while pulling is true.
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                float moveX = Math.abs(ev.getX() - downX);
                float moveY = Math.abs(ev.getY() - downY);
                // A gesture marked sideways before a pull starts can then never become a pull.
                if (!pulling && moveX > touchSlop && moveX > moveY) {
                    horizontal = true;
                }
                Pullable pullable = (Pullable) pullableView;
                // dy is the step since the last move, so its sign gives the pull direction at the
                // moment the slop is passed.
                if (!pulling && !horizontal && state == IDLE && moveY > touchSlop
                        && (dy > 0 && pullable.canPullDown() || dy < 0 && pullable.canPullUp())) {
                    // 开始拉动，子View的这次手势取消
                    pulling = true;
                    pullDown = dy > 0;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Later moves return early and never reach the children.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    // 拉动距离减半，有阻力的感觉
                    float newOffset = pullDown ? Math.max(0, offset + dy / 2) : Math.min(0, offset + dy / 2);
                    headerView.setText(newOffset >= threshold ? "释放刷新" : "下拉刷新");
                    footerView.setText(-newOffset >= threshold ? "释放加载" : "上拉加载");
                    setOffset(newOffset);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel from the parent also releases, so the offset is never left mid-pull.
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 松手：超过头部高度刷新，超过底部高度加载，否则收回
     */
    private void release() {
        // Example with threshold 120: offset 150 refreshes and settles at 120, offset -130 loads
        // and settles at -120, offset 80 slides back to 0.
        if (offset >= threshold) {
            state = REFRESHING;
            headerView.setText("正在刷新");
            setOffset(threshold);
            if (mListener != null) {
                mListener.onRefresh(this);
            }
        } else if (-offset >= threshold) {
            state = LOADING;
            footerView.setText("正在加载");
            setOffset(-threshold);
            if (mListener != null) {
                mListener.onLoadMore(this);
            }
        } else {
            setOffset(0);
        }
    }
}
