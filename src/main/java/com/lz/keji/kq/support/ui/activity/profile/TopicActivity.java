/*
 * Shows one paged list of the user's articles, chosen by `type` (0 selects one list endpoint, any
 * other value the other). Two tabs switch lists, pull-to-refresh and pull-up page through them, a
 * tap opens an article and a swipe deletes it. Requests go out through OKHttpClient.doPost with
 * this activity as the callback, and replies come back to onSuccess or onError tagged with a
 * request code: 0 for a list page, 1 for a delete. The list field backs the adapter, page holds
 * the next page to ask for, and deleting remembers the row a delete is for. Every onResume resets
 * to page 1 and reloads.
 */
package com.lz.keji.kq.support.ui.activity.profile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.MyArticleListAdapter;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.model.MyArticleListModel;
import com.lz.keji.kq.support.ui.activity.ArticleDetailActivity;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.utils.GsonUtil;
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

public class TopicActivity extends BaseActivity {

    private View empty;
    private TextView tvMyTopic;
    private TextView tvJoinTopic;
    private PullToRefreshLayout refreshLayout;
    private SwipeMenuListView lvTopic;
    private MyArticleListAdapter adapter;
    /**
     * Backing list shared with the adapter; it is changed in place and never reassigned, so
     * notifyDataSetChanged always refers to the rows on screen.
     */
    private List<MyArticleListModel.MyArticleListResult.MyArticleInfo> list =
            new ArrayList<MyArticleListModel.MyArticleListResult.MyArticleInfo>();
    /**
     * Holds the row of the most recent delete request until its reply arrives in onSuccess case 1.
     */
    private MyArticleListModel.MyArticleListResult.MyArticleInfo deleting;
    /**
     * Which list is shown, read from the "type" extra with default 0 and flipped only by the tab
     * taps in onClick.
     */
    private int type;
    /**
     * Next page to request, starting at 1; it advances only when a page with rows arrives, so an
     * empty page is asked for again next time.
     */
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 0);
        initAction(true, R.mipmap.back, 0, ResLoader.getString(R.string.topic));
        init();
    }

    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_topic, null);
        empty = view.findViewById(R.id.empty);
        tvMyTopic = (TextView) view.findViewById(R.id.tvMyTopic);
        tvJoinTopic = (TextView) view.findViewById(R.id.tvJoinTopic);
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refreshLayout);
        lvTopic = (SwipeMenuListView) view.findViewById(R.id.lvTopic);
        addToBase(view);
        tvMyTopic.setOnClickListener(this);
        tvJoinTopic.setOnClickListener(this);
        // The activity itself is the refresh listener, so pulls land in onRefresh and onLoadMore
        // below.
        refreshLayout.setOnRefreshListener(this);

        // Each row gets a single swipe action, a red item Utils.dip2px(60) wide with a delete
        // icon, so index in onMenuItemClick is always 0 and is not read.
        lvTopic.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(TopicActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x00)));
                deleteItem.setWidth(Utils.dip2px(60));
                deleteItem.setIcon(R.mipmap.ico34a);
                menu.addMenuItem(deleteItem);
            }
        });
        lvTopic.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
        {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                try {
                    // The row stays in the backing list until the server answers; onSuccess case 1
                    // removes it and refreshes the adapter.
                    showProgressDialog();
                    // Take the tapped article's id so the matching article is deleted on the server
                    deleting = list.get(position);
                    WeakHashMap<String, Object> params = new WeakHashMap<>();
                    params.put("article_id", deleting.article_id);
                    OKHttpClient.doPost("https://api.example/api/app/1.0/articles/delete",
                            params, TopicActivity.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adapter = new MyArticleListAdapter(this, R.layout.item_topic, list);
        lvTopic.setAdapter(adapter);
        lvTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Only article_id is filled in, so the detail screen receives an otherwise
                    // empty ArticleInfo; any failure here, such as a position past the list, is
                    // only printed.
                    ArticleListModel.ArticleListResult.ArticleInfo info = new ArticleListModel().new ArticleListResult().new ArticleInfo();
                    info.article_id = list.get(position).article_id;
                    startActivity(new Intent(TopicActivity.this, ArticleDetailActivity.class)
                    .putExtra("article", info));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives the selected tab the rounded background and white text and the other no background and
     * color A2, then reloads from page 1 behind a progress dialog.
     */
    private void initType() {
        tvMyTopic.setBackgroundResource(type == 0 ? R.drawable.left_radius_sel : 0);
        tvMyTopic.setTextColor(ResLoader.getColor(type == 0 ? R.color.white : R.color.A2));
        tvJoinTopic.setBackgroundResource(type != 0 ? R.drawable.right_radius_sel : 0);
        tvJoinTopic.setTextColor(ResLoader.getColor(type != 0 ? R.color.white : R.color.A2));
        page = 1;
        showProgressDialog();
        getResponse();
    }

    /**
     * Posts the current page under request code 0 to the endpoint chosen by type; page is not
     * changed here, so callers set it first.
     */
    private void getResponse() {
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("page", page);
        String url;
        if (type == 0) {
            url = "https://api.example/api/app/1.0/articles/published_by_me";
        } else {
            url = "https://api.example/api/app/1.0/articles/joined_by_me";
        }
        OKHttpClient.doPost(url, params, this, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return from another screen, such as the detail screen,
        // so the list is reloaded from page 1 each time.
        initType();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A tab tap acts only when it changes type; tapping the tab already selected does not
        // reload.
        switch (v.getId()) {
            case R.id.tvMyTopic:
                if (type == 1) {
                    type = 0;
                    initType();
                }
                break;
            case R.id.tvJoinTopic:
                if (type == 0) {
                    type = 1;
                    initType();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String json, int type) {
        super.onSuccess(json, type);
        try {
            dismissProgressDialog();
            switch (type) {
                case 0:
                    try {
                        // Both indicators are ended whichever pull started the request; the inner
                        // try keeps a failure here from skipping the list update.
                        refreshLayout.refreshFinish(0);
                        refreshLayout.loadmoreFinish(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MyArticleListModel model = GsonUtil.fromJson(json, MyArticleListModel.class);
                    // A page-1 reply clears the list before parsing, so a refresh or tab switch
                    // replaces rows rather than appending, even when the reply then carries a
                    // non-"0" code.
                    if (page == 1) {
                        list.clear();
                    }
                    // Example: page 1 returns 10 articles, so the list is cleared, filled with 10
                    // rows and page becomes 2; a pull-up then asks for page 2. An empty page
                    // leaves page unchanged and shows a toast.
                    if (model.getResult_code().equals("0")) {
                        if (model.getResult().articles != null && model.getResult().articles.size() != 0) {
                            page++;
                            list.addAll(model.getResult().articles);
                        } else {
                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "没有更多内容了");
                        }
                    }
                    // The empty view follows the list rather than the reply, so a later page with
                    // no rows keeps earlier rows visible.
                    if (list != null && list.size() != 0) {
                        empty.setVisibility(View.GONE);
                    } else {
                        empty.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    JSONObject obj = Utils.toJson(json);
                    // Removal is by object rather than position, taking out the exact row stored
                    // in deleting; on any other code the server's error message is shown and the
                    // row stays.
                    if (obj.getInt("result_code") == 0) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "话题已删除");
                        list.remove(deleting);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, obj.getJSONObject("error").getString("message"));
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception while handling a reply is only printed; the progress dialog was
            // already dismissed before parsing began.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception e, int type) {
        super.onError(e, type);
        try {
            refreshLayout.refreshFinish(0);
            refreshLayout.loadmoreFinish(0);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        super.onRefresh(pullToRefreshLayout);
        // Setting page to 1 makes onSuccess clear the list before adding the fresh rows.
        page = 1;
        getResponse();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        super.onLoadMore(pullToRefreshLayout);
        // page was already advanced by the last page that arrived.
        getResponse();
    }
}
