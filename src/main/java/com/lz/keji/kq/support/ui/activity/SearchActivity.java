/*
 * Runs a keyword search for channels and shows the results in a paged list with pull-to-refresh. A
 * search started from the keyboard or by pulling down resets the page to 1. Scrolling to the last
 * row or pulling up asks for the next page. Every request goes out under task id 0. onSuccess then
 * finishes both pull animations, replaces the rows for page 1 or appends them otherwise, and sets
 * the footer text. onError rolls the page number back. The paging guards onLoading and noData
 * belong to the base class, and this activity sets and reads them.
 */
package com.lz.keji.kq.support.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.SearchGroupAdapter;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.model.SearchGroupModel;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class SearchActivity extends BaseActivity {
    private EditText etSearch;
    private ImageView ivClear;
    private PullToRefreshLayout refreshLayout;
    private View empty;
    private ListView lvSearch;
    private SearchGroupAdapter adapter;
    /**
     * The same list instance is given to the adapter, so clear and addAll here only reach the
     * screen after notifyDataSetChanged.
     */
    private List<SearchGroupModel.SearchGroup.SearchChannel> list;
    /**
     * This is the 1-based page sent with each request. A new search or refresh sets it to 1, and
     * paging raises it. A failed request lowers it again, but never below 1.
     */
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAction(true, R.mipmap.back, 0, ResLoader.getString(R.string.search_group));
        init();
    }

    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_search, null);
        empty = view.findViewById(R.id.empty);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        ivClear = (ImageView) view.findViewById(R.id.ivClear);
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refreshLayout);
        lvSearch = (ListView) view.findViewById(R.id.lvSearch);
        addToBase(view);
        // Pull-down reaches onRefresh and pull-up reaches onLoadMore in this class.
        refreshLayout.setOnRefreshListener(this);

        ivClear.setOnClickListener(this);
        etSearch.requestFocus();
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the keyboard's search action and a hardware Enter key start a search. The
                // null check is needed because IME actions can arrive without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (StringUtils.isEmpty(etSearch.getText().toString())) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入要搜索的内容");
                    } else {
                        // A new search starts at page 1, so onSuccess clears the old results
                        // instead of appending to them.
                        page = 1;
                        getResponse();
                    }
                    // Returning true consumes the key, even when only the empty-input toast was
                    // shown.
                    return true;
                }
                return false;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the box holds text, so clearing the box
                // through ivClear also hides the button.
                if (StringUtils.isEmpty(etSearch.getText().toString())) {
                    ivClear.setVisibility(View.GONE);
                } else {
                    ivClear.setVisibility(View.VISIBLE);
                }
            }
        });

        // The footer and its loading row stay hidden until the first successful response shows
        // them.
        addFooter(lvSearch);
        llLoading.setVisibility(View.GONE);
        list = new ArrayList<>();
        adapter = new SearchGroupAdapter(this, R.layout.item_search, list);
        lvSearch.setAdapter(adapter);
        lvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages forward only when items exist, no request is pending, the last page was
                // not empty, and the last row is visible. onLoading is set before the call so
                // repeated onScroll events do not send the same page again; onSuccess and onError
                // clear it.
                if (list.size() != 0 && !onLoading && !noData && firstVisibleItem + visibleItemCount == totalItemCount) {
                    onLoading = true;
                    page++;
                    getResponse();
                }
            }
        });
    }

    /**
     * The request always reads the box's current text, so a later page uses whatever is typed at
     * scroll time, not the text of the first search.
     */
    private void getResponse() {
        showProgressDialog();
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("keyword", etSearch.getText().toString());
        params.put("page", page);
        OKHttpClient.doPost("https://www.app-service.example/kuaiquan/api/app/1.0/channels/search", params, this, 0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivClear:
                // Setting null empties the box, and the TextWatcher then hides this button.
                etSearch.setText(null);
                break;
        }
    }

    @Override
    public void onSuccess(String res, int taskId) {
        super.onSuccess(res, taskId);
        switch (taskId) {
            case 0:
                try {
                    // Both animations are finished because a response may follow either a
                    // pull-down or a pull-up. Errors here are only logged, so the results are
                    // still handled.
                    refreshLayout.refreshFinish(0);
                    refreshLayout.loadmoreFinish(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dismissProgressDialog();
                    if (page == 1) {
                        list.clear();
                    }
                    SearchGroupModel model = GsonUtil.fromJson(res, SearchGroupModel.class);
                    // Only result_code "0" changes the rows and the footer. Any other code leaves
                    // the list unchanged, but the empty view is still updated below.
                    if (model.getResult_code().equals("0")) {
                        llLoading.setVisibility(View.VISIBLE);
                        // An empty page sets noData, which stops scroll paging until a later
                        // non-empty response clears it.
                        if (model.getResult().channels == null || model.getResult().channels.size() == 0) {
                            noData = true;
                            onLoading = false;
                            progress_bar.setVisibility(View.GONE);
                            description.setText(ResLoader.getString(R.string.have_none));
                        } else {
                            list.addAll(model.getResult().channels);
                            noData = false;
                            onLoading = false;
                            // The last visible position is read before the adapter is notified, so
                            // it reflects the old layout. For example, a first page of 10 rows
                            // arriving on an empty list gives position 0, which is not 10. The
                            // footer then says refreshing and page 2 is requested at once.
                            if (lvSearch.getLastVisiblePosition() == list.size()) {
                                progress_bar.setVisibility(View.GONE);
                                description.setText(ResLoader.getString(R.string.have_none));
                            } else {
                                noData = false;
                                progress_bar.setVisibility(View.VISIBLE);
                                description.setText(ResLoader.getString(R.string.refreshing));
                                if (page == 1) {
                                    // Only page 1 chains straight into page 2. Later pages wait
                                    // for a scroll or a pull-up.
                                    page++;
                                    getResponse();
                                }
                            }
                        }
                    }
                    // The empty view follows the row count, whatever the result code was.
                    if (list == null || list.size() == 0) {
                        empty.setVisibility(View.VISIBLE);
                    } else {
                        empty.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onError(Exception e, int taskId) {
        super.onError(e, taskId);
        // The failed page is asked for again by the next scroll or pull-up.
        onLoading = false;
        if (page > 1) {
            page--;
        }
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
        // With no keyword there is nothing to reload, so only the animation is stopped.
        if (StringUtils.isEmpty(etSearch.getText().toString())) {
            try {
                refreshLayout.refreshFinish(0);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            page = 1;
            getResponse();
        }
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        super.onLoadMore(pullToRefreshLayout);
        if (StringUtils.isEmpty(etSearch.getText().toString())) {
            try {
                refreshLayout.loadmoreFinish(0);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            // Unlike the scroll path, a pull-up raises the page without checking onLoading or
            // noData.
            page++;
            getResponse();
        }
    }
}
