/*
 * Shows the paged list of verify applications, loading more as the user scrolls to the bottom or
 * pulls up, and deletes an application when its row is swiped. List pages go out through
 * getVerifyResponse under request code 0 and come back to this fragment's onSuccess or onError,
 * which update verifyList and the footer; deletes use their own callback. The scroll listener and
 * those callbacks share page, onLoading and noData: onLoading blocks a second scroll load while
 * one is pending, and noData stops scroll loads after an empty page. The host activity must be a
 * BaseActivity, since the progress dialog is reached through a cast.
 */
package com.lz.keji.kq.support.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.VerifyMsgAdapter;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.model.VerifyMsgModel;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;
import com.lz.keji.kq.support.utils.widget.swipemenu.SwipeMenu;
import com.lz.keji.kq.support.utils.widget.swipemenu.SwipeMenuCreator;
import com.lz.keji.kq.support.utils.widget.swipemenu.SwipeMenuItem;
import com.lz.keji.kq.support.utils.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class MsgFragment extends BackHandledFragment {

    private View msg;
    private SwipeMenuListView lvMsg;
    private PullToRefreshLayout refreshLayout;
    private VerifyMsgAdapter verifyMsgAdapter;
    private List<VerifyMsgModel.VerifyResult.VerifyApplication> verifyList =
            new ArrayList<VerifyMsgModel.VerifyResult.VerifyApplication>();
    private int page = 1;
    /**
     * Set by the scroll listener when it starts a load and cleared by every reply and every error.
     */
    public boolean onLoading = false;
    public ProgressBar progress_bar;
    public TextView description;
    /**
     * Set when a page comes back with no applications and cleared when one comes back with rows;
     * while true the scroll listener requests nothing.
     */
    public boolean noData = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired once and reused on later onCreateView calls, so
        // listeners, footer and adapter are set up only once per fragment instance.
        if (msg == null) {
            msg = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_msg, null);
            init();
        }
        // Writes false to hasNotify in the PrivateCache preferences every time the view is
        // created.
        PrefController.sharedPref("PrivateCache").edit().putBoolean("hasNotify", false).commit();
        // Fetches page 1 on every onCreateView, which replaces the rows already shown.
        page = 1;
        getVerifyResponse();
        return msg;
    }

    private void init() {
        refreshLayout = (PullToRefreshLayout) msg.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        lvMsg = (SwipeMenuListView) msg.findViewById(R.id.lvMsg);

        // One red delete action Utils.dip2px(60) wide per row, so index in the click callback is
        // always 0 and is not read.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00,
                        0x00)));
                deleteItem.setWidth(Utils.dip2px(60));
                deleteItem.setIcon(R.mipmap.ico34a);
                menu.addMenuItem(deleteItem);
            }
        };

        lvMsg.setMenuCreator(creator);
        lvMsg.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                WeakHashMap<String, Object> params = new WeakHashMap<>();
                // position indexes verifyList as it is when the swipe happens; the callback removes
                // that application itself, wherever the list has moved it by then.
                final VerifyMsgModel.VerifyResult.VerifyApplication application = verifyList.get(position);
                params.put("application_id", application.application_id);
                // The position is passed as the request code; the anonymous callback does not read
                // it and removes the captured application instead.
                OKHttpClient.doPost("https://api.example/api/app/1.0/channel-verify-applications/delete", params, new PrivateStringCallBack() {
                    @Override
                    public void onSuccess(String json, int type) {
                        try {
                            JSONObject obj = Utils.toJson(json);
                            if (obj.getInt("result_code") == 0) {
                                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已删除");
                                verifyList.remove(application);
                                verifyMsgAdapter.notifyDataSetChanged();
                            } else {
                                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, obj.getJSONObject("error").getString("message"));
                            }
                        } catch (Exception e) {
                            // A reply that cannot be parsed gets the same retry toast as a network
                            // error, and the row stays.
                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "删除失败，请重试");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e, int type) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "删除失败，请重试");
                    }
                }, position);
            }
        });
        lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll loading needs at least one row, no load in flight and no earlier empty
                // page.
                if (verifyList.size() != 0 && !onLoading && !noData) {
                    // totalItemCount includes the footer, so this is true once the footer is in
                    // view. Example: 10 rows plus the footer make 11 items, and firstVisibleItem 5
                    // with 6 visible gives 5 + 6 = 11.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {

                        // onLoading is set before the request, so further onScroll calls that
                        // arrive before the reply do not advance page again.
                        onLoading = true;
                        page++;
                        getVerifyResponse();
                    }
                }
            }
        });
        // The footer holds a spinner and a status line that onSuccess switches between loading and
        // no-more states; it is added before setAdapter.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_view,null);
        progress_bar = (ProgressBar) footer.findViewById(R.id.progress_bar);
        description = (TextView) footer.findViewById(R.id.description);
        lvMsg.addFooterView(footer);
        verifyMsgAdapter = new VerifyMsgAdapter(getActivity(), R.layout.item_verify_msg, verifyList);
        lvMsg.setAdapter(verifyMsgAdapter);
    }

    /**
     * Shows the host's progress dialog and posts the current page under request code 0; callers
     * set page first.
     */
    private void getVerifyResponse() {
        ((BaseActivity) getActivity()).showProgressDialog();
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("page", page);
        OKHttpClient.doPost("https://api.example/api/app/1.0/channel-verify-applications", params, this, 0);
    }

    private View initTabView(int res) {
        View indicatorview = LayoutInflater.from(getActivity()).inflate(R.layout.tab_home_top, null);
        ((TextView) indicatorview.findViewById(R.id.tabText)).setText(res);
        indicatorview.findViewById(R.id.vLine).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        return indicatorview;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onSuccess(String json, int type) {
        super.onSuccess(json, type);
        ((BaseActivity) getActivity()).dismissProgressDialog();
        try {
            refreshLayout.refreshFinish(0);
            refreshLayout.loadmoreFinish(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any answer, whatever its code, ends the scroll-triggered load.
        onLoading = false;
        // type is the request code, and only 0, a list page, is handled.
        switch (type) {
            case 0:
                try {
                    // A page-1 reply empties the list first, so a refresh or the reload in
                    // onCreateView replaces rows rather than appending them.
                    if (page == 1) {
                        verifyList.clear();
                        verifyMsgAdapter.notifyDataSetChanged();
                    }
                    VerifyMsgModel verifyMsgModel = GsonUtil.fromJson(json, VerifyMsgModel.class);
                    if (verifyMsgModel.getResult_code().equals("0")) {
                        lvMsg.setVisibility(View.VISIBLE);
                        if (verifyMsgModel.getResult() != null && verifyMsgModel.getResult().applications != null && verifyMsgModel.getResult().applications.size() != 0) {
                            verifyList.addAll(verifyMsgModel.getResult().applications);
                            noData = false;
                            onLoading = false;
                            // The footer sits at position verifyList.size(); when that equals the
                            // last visible position the footer shows the no-more text without a
                            // spinner, otherwise it shows the spinner and the refreshing text.
                            if (lvMsg.getLastVisiblePosition() == verifyList.size()) {
                                progress_bar.setVisibility(View.GONE);
                                description.setText(ResLoader.getString(R.string.have_none));
                            } else {
                                noData = false;
                                progress_bar.setVisibility(View.VISIBLE);
                                description.setText(ResLoader.getString(R.string.refreshing));
                                // Right after page 1 arrives with rows, page 2 is requested at
                                // once without waiting for a scroll; e.g. 10 rows on page 1 set
                                // page to 2 and send the next request.
                                if (page == 1) {
                                    page++;
                                    getVerifyResponse();
                                }
                            }
                            verifyMsgAdapter.notifyDataSetChanged();
                        } else {
                            // An empty page sets noData to end scroll loading and shows the
                            // no-more text; page keeps the number of the empty page.
                            noData = true;
                            onLoading = false;
                            progress_bar.setVisibility(View.GONE);
                            description.setText(ResLoader.getString(R.string.have_none));
                        }
                    }
                    // The list view is hidden whenever no rows remain, including after a non-"0"
                    // result_code on page 1.
                    if (verifyList == null || verifyList.size() == 0) {
                        lvMsg.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onError(Exception e, int type) {
        super.onError(e, type);
        ((BaseActivity) getActivity()).dismissProgressDialog();
        try {
            refreshLayout.refreshFinish(0);
            refreshLayout.loadmoreFinish(0);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "网络错误");
        // The failed page is asked for again by the next scroll or pull-up.
        onLoading = false;
        // Example: a scroll load moved page from 3 to 4 and failed, so page returns to 3 and the
        // next load asks for 4 again; page never drops below 1.
        if (page > 1)
            page--;
        if (verifyList == null || verifyList.size() == 0) {
            lvMsg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        super.onRefresh(pullToRefreshLayout);
        // Page 1 makes onSuccess clear the list; noData is not reset here and clears only when a
        // page with rows arrives.
        page = 1;
        getVerifyResponse();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        super.onLoadMore(pullToRefreshLayout);
        // Unlike the scroll listener, a pull-up advances page without checking onLoading or
        // noData.
        page++;
        getVerifyResponse();
    }
}
