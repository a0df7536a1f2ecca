/*
 * Base screen that other activities extend: it sets a shared layout holding an action bar and an
 * empty container, and binds those views in onCreate. Subclasses must call super.onCreate before
 * initAction, addToBase or showProgressDialog, since those use the views and dialog created there.
 * Clicks on action bar items come back to onClick, and network callbacks come to onSuccess and
 * onError. The base onClick handles only the left icon, and onError only dismisses the shared
 * progress dialog. Subclasses override the empty hooks refreshPic, onRefresh and onLoadMore.
 */
package com.lz.keji.kq.support.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.utils.LogUtil;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;

import java.io.File;

/**
 * 基础Activity
 */
public class BaseActivity extends FragmentActivity implements PrivateStringCallBack, View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
    /**
     * Action bar views are public so subclasses can change them directly; they stay null until
     * super.onCreate has run.
     */
    public TextView tvTitle;
    public TextView tvRight;
    private Dialog progressDialog;
    public ImageView ivActionLeft;
    public ImageView ivActionRight;
    public ImageView ivActionRightTwo;
    /**
     * Bound to the main looper, so subclasses can post view updates from callbacks that may arrive
     * on other threads, as CreateGroupActivity does after a photo is taken.
     */
    public Handler baseHandler;
    private RelativeLayout rlActionBar;
    private LogUtil myLog;
    private LinearLayout llBase;
    public boolean onLoading = false;
    public boolean noData = false;

    /**
     * Footer views are set only by addFooter and stay null until it has run.
     */
    public LinearLayout llLoading;
    public ProgressBar progress_bar;
    public TextView description;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseHandler = new Handler(getMainLooper());
        // The layout must be set before the findViewById calls below, or they would all return
        // null.
        setContentView(R.layout.activity_base);
        rlActionBar = (RelativeLayout) findViewById(R.id.rlActionBar);
        ivActionLeft = (ImageView) findViewById(R.id.ivActionLeft);
        ivActionRight = (ImageView) findViewById(R.id.ivActionRight);
        ivActionRightTwo = (ImageView) findViewById(R.id.ivActionRightTwo);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvRight = (TextView) findViewById(R.id.tvRight);
        llBase = (LinearLayout) findViewById(R.id.llBase);
        // One dialog per activity, reused by every showProgressDialog and dismissProgressDialog
        // call.
        progressDialog = Utils.createProgressDiolog(this);
        // The tag is the runtime class name, so each subclass logs under its own name.
        myLog = new LogUtil(getClass().getName());
    }

    /**
     * 不加载任何按钮
     */
    public void noAction() {
        // With isShow false the bar is only hidden, and the resource, text and title arguments are
        // ignored.
        initAction(false, 0, 0, null);
    }

    /**
     * 创建左右两个按钮
     *
     * @param isShow   是否可见
     * @param leftRes  左侧按钮资源
     * @param rightRes 右侧按钮资源
     * @param title    中间标题
     */
    public void initAction(boolean isShow, int leftRes, int rightRes, String title) {
        // Same as the full form, with no second right icon and no right text.
        initAction(isShow, leftRes, rightRes, 0, null, title);
    }

    /**
     * 创建左右两个按钮
     *
     * @param isShow   是否可见
     * @param leftRes  左侧按钮资源
     * @param rightRes 右侧按钮资源
     * @param title    中间标题*/
    public void initAction(boolean isShow, int leftRes, int rightRes, int rightTwoRes, String rightText, String title) {
        // Zero resources and empty text are skipped rather than cleared, so a view keeps its
        // earlier image and listener. For example, (true, back, 0, 0, "保存", title) sets only the
        // left icon, the right text and the title.
        if (isShow) {
            rlActionBar.setVisibility(View.VISIBLE);
            if (leftRes != 0) {
                ivActionLeft.setImageResource(leftRes);
                ivActionLeft.setOnClickListener(this);
            }
            if (rightRes != 0) {
                ivActionRight.setImageResource(rightRes);
                ivActionRight.setOnClickListener(this);
            }
            if (rightTwoRes != 0) {
                ivActionRightTwo.setImageResource(rightTwoRes);
                ivActionRightTwo.setOnClickListener(this);
            }
            // Empty text leaves tvRight in whatever state it had, and does not hide it.
            if (!StringUtils.isEmpty(rightText)) {
                tvRight.setText(rightText);
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setOnClickListener(this);
            }
            tvTitle.setText(title);
        } else {
            // Hiding does not reset icons or listeners, so a later initAction with isShow true
            // shows them again unless it replaces them.
            rlActionBar.setVisibility(View.GONE);
        }
    }


    /**
     * Adds a loading footer to the list and exposes its views; failures are printed, and the
     * fields may stay null.
     */
    public void addFooter(ListView v){
        try {
            View footer = LayoutInflater.from(this).inflate(R.layout.footer_view, null);
            llLoading = (LinearLayout) footer.findViewById(R.id.llLoading);
            progress_bar = (ProgressBar) footer.findViewById(R.id.progress_bar);
            description = (TextView) footer.findViewById(R.id.description);
            v.addFooterView(footer);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 写日志
     */
    public void writeLog(String log) {
        myLog.i(log);
    }

    /**
     * 将view添加到base中
     */
    public void addToBase(View child) {
        // Forces the child to fill the container, because views inflated with a null root carry no
        // layout params from their XML.
        child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        llBase.addView(child);
    }

    /**
     * 隐藏键盘
     *
     * @param v 该键盘的依赖View
     */
    public boolean HideKeyboard(View v) {
        boolean isSuccess = false;
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns true only when the input method reports itself active; otherwise it returns
        // false and does not try to hide anything.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 显示进度条
     */
    public void showProgressDialog() {
        // Exceptions from show or dismiss are printed and swallowed, so callers never see them.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消进度条
     */
    public void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for a picked picture file; empty here, and CreateGroupActivity overrides it to keep the
     * file.
     */
    public void refreshPic(File tempFile){}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isCancel = false;
        // Back finishes the screen at once and returns false; all other keys go to the framework.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            isCancel = super.onKeyDown(keyCode, event);
        }
        return isCancel;
    }

    @Override
    public void onClick(View v) {
        // Only the left icon is handled here; subclasses call super.onClick first, then switch on
        // their own ids.
        switch (v.getId()) {
            case R.id.ivActionLeft:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onSuccess(String result, int type) {
    }

    /**
     * A failed request always closes the progress dialog, so no spinner is left on screen.
     */
    @Override
    public void onError(Exception e, int type) {
        dismissProgressDialog();
    }

    /**
     * Pull-to-refresh callbacks do nothing here; list screens override them.
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }
}
