/*
 * Base fragment that lets its host activity send the back key to whichever fragment is showing.
 * onCreate picks up the host if it implements BackHandledInterface, and onStart registers this
 * fragment as the selected one, so subclasses only implement onBackPressed. Empty default bodies
 * for the network, click and pull-to-refresh callbacks let subclasses override just the ones they
 * need, and mHandler posts work to the main thread.
 */
package com.lz.keji.kq.support.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lz.keji.kq.support.interfaces.BackHandledInterface;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;

/**
 * 可处理回退事件的Fragment基类，显示时通知所在的Activity（BackHandledInterface）自己是当前选中的Fragment
 */
public abstract class BackHandledFragment extends Fragment implements PrivateStringCallBack, View.OnClickListener, PullToRefreshLayout.OnRefreshListener {

    protected BackHandledInterface mBackHandledInterface;

    /**
     * Bound to the main looper, so results that arrive on other threads can post UI updates
     * through it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 处理回退事件
     *
     * @return true 已处理，Activity不再处理
     */
    public abstract boolean onBackPressed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host that does not implement the interface leaves the field null, and onStart then
        // skips registration.
        if (getActivity() instanceof BackHandledInterface) {
            mBackHandledInterface = (BackHandledInterface) getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 告诉Activity当前显示的是这个Fragment（切换标签后重新显示时也会走到这里）
        if (mBackHandledInterface != null) {
            mBackHandledInterface.setSelectedFragment(this);
        }
    }

    @Override
    public void onSuccess(String str, int type) {
    }

    @Override
    public void onError(Exception e, int type) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
    }
}
