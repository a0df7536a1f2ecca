/*
 * Runs the home screen: two tabs, a grid of channels and a paged article list. When the view is
 * first built, it is filled from cached responses. getResponse then asks the server for the
 * channel list of the active tab (type 0). On success, onSuccess rebuilds the grid, picks a
 * selected channel and calls getArticles (type 1), whose pages fill homeArticles. A share request
 * (type 2) fills the share fields and opens a dialog that hands them to WeChat or QQ. The static
 * flags needRefreshChannel and newTopic decide in onResume whether to reload everything or only
 * the current channel's articles.
 */
package com.lz.keji.kq.support.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.ArticleAdapter;
import com.lz.keji.kq.support.adapter.HomeChannelAdapter;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.model.HomeGroupModel;
import com.lz.keji.kq.support.ui.activity.ArticleDetailActivity;
import com.lz.keji.kq.support.ui.activity.AttentionGroupActivity;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.ui.activity.CreateGroupActivity;
import com.lz.keji.kq.support.ui.activity.MyGroupActivity;
import com.lz.keji.kq.support.ui.activity.NewTopicActivity;
import com.lz.keji.kq.support.ui.activity.SearchActivity;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.pullableview.PullableListView;
import com.lz.keji.kq.support.wxapi.WXShare;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * One object serves as the click listener for its own views and the share dialog, the
 * pull-to-refresh listener, the HTTP callback for request types 0, 1 and 2 through onSuccess and
 * onError, and the QQ share listener through IUiListener.
 */
public class HomeFragment extends BackHandledFragment implements PullToRefreshLayout.OnRefreshListener, IUiListener{
    /**
     * Both tabs hold EmptyFragment, so the tabs act only as a switch; the real content is the list
     * below them.
     */
    private FragmentTabHost tabHost;
    /**
     * Each tag doubles as a homeType value and as part of the response cache keys, so renaming one
     * orphans the cached data.
     */
    private static final String ATTENTION_PAGE = "attention";
    private static final String MY_GROUP_PAGE = "my_group";
    /**
     * Set only from the my-group indicator view when that tab is built.
     */
    private TextView tvPoint;
    /**
     * The active tab. It picks the channel endpoint, the cache key, the label and icon of the
     * settings tile, and the isOwnner extra sent to detail and new-topic screens.
     */
    private String homeType = ATTENTION_PAGE;
    /**
     * Kept across onCreateView calls, so the same view is returned and init wires listeners only
     * once per fragment instance.
     */
    private View home;
    private ImageView ivTopPic, ivAdd, ivMore, ivShare, ivToTop, ivNewTopic;
    /**
     * Static, so shared by every instance and writable from other screens. needRefreshChannel
     * starts true, which makes the first onResume load from the network. onDestroy sets it back to
     * true.
     */
    public static boolean needRefreshChannel = true, toPicDetail = false, newTopic = false;
    private PullableListView lvHome;
    private PullToRefreshLayout refreshLayout;
    private LinearLayout llSearch, llEmptyChannel, llGroupInfo, llWeChat, llWeChatMoments, llQQQ, llQZone, llLoading;
    private GridView gvChannel;
    private HomeChannelAdapter channelAdapter;
    /**
     * Server channels plus one inserted settings tile, in the order the grid shows them. It backs
     * channelAdapter, so it is changed in place, never replaced.
     */
    private List<Channel> channels;
    private ArticleAdapter articleAdapter;
    /**
     * Backs articleAdapter. A list row at position p shows homeArticles.get(p - 1) because the
     * header sits at position 0.
     */
    private List<ArticleListModel.ArticleListResult.ArticleInfo> homeArticles;
    /**
     * Empty until a channel list is read. The ids "0" and "-1" hide the group-info row and change
     * the empty-list message.
     */
    private String selChannelId = "";
    private Channel selChannel;
    /**
     * 1-based page number sent with every article request; callers set it to 1 before a reload and
     * bump it before a load-more.
     */
    private int page = 1;
    private TextView tvChannelName, tvGroupId, tvGroupMember, tvCommentDes,tvCreateChannel;
    public ProgressBar progress_bar;
    public TextView description;
    /**
     * Last successful channel response; it is passed to NewTopicActivity, and while it is null
     * both new-topic actions do nothing.
     */
    private HomeGroupModel.HomeGroupResult homeResult;
    /**
     * Filled only by a successful type 2 response; the share dialog reads them after that.
     */
    private String shareTitle, shareDesc, shareImg, shareWeb;
    private Dialog shareDialog;
    /**
     * onLoading blocks a second scroll-triggered load while one is in flight; noData stops scroll
     * loading after an empty page until a later page has data.
     */
    public boolean onLoading = false, noData = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is inflated once; later calls return the same view without re-running init.
        if (home == null) {
            home = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home, null);
            init();
        }
        return home;
    }

    /**
     * Builds every view reference and listener, fills the grid and list from the cache, and
     * registers the grid, tab, scroll and row handlers. It must run before any network callback,
     * since those all touch the fields set here.
     */
    private void init() {
        // The share dialog is created once here and reused; its four buttons are routed to
        // onClick.
        shareDialog = Utils.createShareDialog(getActivity());
        llQQQ = (LinearLayout) shareDialog.findViewById(R.id.llQQQ);
        llQZone = (LinearLayout) shareDialog.findViewById(R.id.llQZone);
        llWeChat = (LinearLayout) shareDialog.findViewById(R.id.llWeChat);
        llWeChatMoments = (LinearLayout) shareDialog.findViewById(R.id.llWeChatMoments);
        llQQQ.setOnClickListener(this);
        llQZone.setOnClickListener(this);
        llWeChat.setOnClickListener(this);
        llWeChatMoments.setOnClickListener(this);
        tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        // setup must come before addTab, and R.id.frame is where the child fragment manager places
        // each tab's EmptyFragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.frame);
        ivAdd = (ImageView) home.findViewById(R.id.ivAdd);
        tabHost.addTab(tabHost.newTabSpec(ATTENTION_PAGE).setIndicator(initTabView(R.string.attention)),
                EmptyFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(MY_GROUP_PAGE).setIndicator(initTabView(R.string.my_group)),
                EmptyFragment.class, null);
        ivAdd.setOnClickListener(this);
        refreshLayout = (PullToRefreshLayout) home.findViewById(R.id.refreshLayout);
        lvHome = (PullableListView) home.findViewById(R.id.lvHome);
        ivToTop = (ImageView) home.findViewById(R.id.ivToTop);
        ivNewTopic = (ImageView) home.findViewById(R.id.ivNewTopic);
        refreshLayout.setOnRefreshListener(this);
        ivToTop.setOnClickListener(this);
        ivNewTopic.setOnClickListener(this);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_home, null);
        ivTopPic = (ImageView) header.findViewById(R.id.ivTopPic);
        // Banner height is the first value from Utils.getDensity times 0.28, truncated by the int
        // cast: 1080 gives 302.
        ivTopPic.getLayoutParams().height = (int) (Utils.getDensity(getActivity())[0] * 0.28);
        llSearch = (LinearLayout) header.findViewById(R.id.llSearch);
        gvChannel = (GridView) header.findViewById(R.id.gvChannel);
        ivMore = (ImageView) header.findViewById(R.id.ivMore);
        tvChannelName = (TextView) header.findViewById(R.id.tvChannelName);
        ivShare = (ImageView) header.findViewById(R.id.ivShare);
        llGroupInfo = (LinearLayout) header.findViewById(R.id.llGroupInfo);
        tvGroupId = (TextView) header.findViewById(R.id.tvGroupId);
        tvGroupMember = (TextView) header.findViewById(R.id.tvGroupMember);
        llEmptyChannel = (LinearLayout) header.findViewById(R.id.llEmptyChannel);
        tvCommentDes = (TextView) header.findViewById(R.id.tvCommentDes);
        tvCreateChannel = (TextView) header.findViewById(R.id.tvCreateChannel);
        llSearch.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        tvCreateChannel.setOnClickListener(this);
        channels = new ArrayList<>();
        channelAdapter = new HomeChannelAdapter(getActivity(), R.layout.item_channel_show, channels);
        // Cache key for the channel response is user_id, then homeType, then 0, for example
        // "42attention0". At this point homeType is always ATTENTION_PAGE, so only the attention
        // cache is read.
        String homeJson = Utils.responseDBManager.getResponse(PrefController.getAccount().user_id + homeType + 0);
        gvChannel.setAdapter(channelAdapter);
        // With no cache the grid stays empty until the network response that the first onResume
        // requests.
        if (!StringUtils.isEmpty(homeJson)) {
            HomeGroupModel model = GsonUtil.fromJson(homeJson, HomeGroupModel.class);
            homeResult = model.getResult();
            PrivateImageLoader.getInstance(homeResult.banner_url, ivTopPic, R.mipmap.empty_hor);
            if (homeResult.channels != null)
                channels.addAll(homeResult.channels);
            // The settings tile is a Channel with only a name and an icon. Its id is never set
            // here, so the selection loop's null check passes over it.
            Channel settingChannel = new Channel();
            if (homeType.equals(ATTENTION_PAGE)) {
                settingChannel.setName("排序");
                settingChannel.setPicResId(R.mipmap.ico3_1);
            } else {
                settingChannel.setName("管理");
                settingChannel.setPicResId(R.mipmap.ico23);
            }
            // With fewer than 4 channels the tile goes last and the column count equals the item
            // count: 2 channels give 3 items in 3 columns. With 4 or more, the tile is inserted at
            // index 3 in a 4-column grid and ivMore is shown so the grid can be expanded: 6
            // channels give 7 items with the tile fourth.
            if (channels.size() < 4) {
                channels.add(settingChannel);
                gvChannel.setNumColumns(channels.size());
                ivMore.setVisibility(View.INVISIBLE);
            } else {
                gvChannel.setNumColumns(4);
                channels.add(3, settingChannel);
                ivMore.setVisibility(View.VISIBLE);
            }
            channelAdapter.notifyDataSetChanged();
            // The try keeps a bad cached channel from stopping the rest of init, including the
            // listener setup below.
            try {
                boolean hasChannel = false;
                for (Channel c : channels)
                    if (c.getChannel_id() != null && c.getChannel_id().equals(selChannelId)) {
                        hasChannel = true;
                        break;
                    }
                // The previous selection is kept only if its id is still in the list; otherwise
                // the first item becomes selected.
                if (StringUtils.isEmpty(selChannelId) || !hasChannel) {
                    selChannelId = channels.get(0).getChannel_id();
                    selChannel = channels.get(0);
                    tvChannelName.setText(channels.get(0).getName());
                }
                if (selChannelId.equals("0") || selChannelId.equals("-1"))
                    llGroupInfo.setVisibility(View.GONE);
                else {
                    llGroupInfo.setVisibility(View.VISIBLE);
                    tvGroupId.setText(selChannel.getChannel_number());
                    tvGroupMember.setText(selChannel.getMembers_count());
                }
                String des, doSth;
                // Because the tile is always in the list, more than 2 items means at least two
                // server channels. With that many, the message depends on whether the selected id
                // is "0" or "-1". With fewer, the prompt is to follow a group on the attention tab
                // or to create one on the other tab.
                if (channels.size() > 2)
                    if (selChannelId.equals("0") || selChannelId.equals("-1")) {
                        des = "小主还没有发布过话题";
                        doSth = "";
                    } else {
                        des = "该圈还没人发布过话题，马上发布一个吧";
                        doSth = "立即发布";
                    }
                else
                if (homeType.equals(ATTENTION_PAGE)) {
                    des = ResLoader.getString(R.string.mashangguanzhu);
                    doSth = "立即关注";
                }
                else {
                    des = ResLoader.getString(R.string.mashangchuangjian);
                    doSth = "立即创建";
                }
                tvCommentDes.setText(des);
                tvCreateChannel.setText(doSth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Grid taps either open the settings screen for the tile or switch the selected channel
        // and reload its first page.
        gvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any tap first collapses an expanded grid and resets the ivMore icon.
                channelAdapter.setShowStatus(false);
                ivMore.setImageResource(R.mipmap.ico7);
                channelAdapter.notifyDataSetChanged();
                try {
                    // This matches the tile in both layouts. For 5 or more items the tile is at
                    // index 3. For 4 or fewer it is last: 2 channels plus the tile give 3 items,
                    // so position 2 equals size - 1.
                    if (position == 3 || (channels.size() <= 4 && position == channels.size() - 1)) {
                        if (homeType.equals(ATTENTION_PAGE))
                            startActivityForResult(new Intent(getActivity(), AttentionGroupActivity.class), 999);
                        else
                            startActivity(new Intent(getActivity(), MyGroupActivity.class));
                    } else {
                        channelAdapter.setSelChannel(position);
                        channelAdapter.notifyDataSetChanged();
                        // The scroll to the top is posted 100 ms later on a new Handler, after the
                        // adapter change above.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                lvHome.setSelection(0);
                                ivToTop.setVisibility(View.INVISIBLE);
                            }
                        }, 100);
                        // page is reset before getArticles because that method reads the field,
                        // not a parameter.
                        page = 1;
                        selChannelId = channels.get(position).getChannel_id();
                        selChannel = channels.get(position);
                        tvChannelName.setText(channels.get(position).getName());
                        getArticles(channels.get(position).getChannel_id());
                        if (selChannelId.equals("0") || selChannelId.equals("-1"))
                            llGroupInfo.setVisibility(View.GONE);
                        else {
                            llGroupInfo.setVisibility(View.VISIBLE);
                            tvGroupId.setText(selChannel.getChannel_number());
                            tvGroupMember.setText(selChannel.getMembers_count());
                        }
                        String des, doSth;
                        // Unlike init and onSuccess, each tab here checks only its own special id,
                        // "0" for attention and "-1" for my group. The search bar and add button
                        // are also switched to match the tab.
                        if (homeType.equals(ATTENTION_PAGE)) {
                            if (channels.size() > 2)
                                if (selChannelId.equals("0")) {
                                    des = "小主还没有发布过话题";
                                    doSth = "";
                                } else {
                                    des = "该圈还没人发布过话题，马上发布一个吧";
                                    doSth = "立即发布";
                                }
                            else {
                                des = ResLoader.getString(R.string.mashangguanzhu);
                                doSth = "立即关注";
                            }

                            llSearch.setVisibility(View.VISIBLE);
                            ivAdd.setVisibility(View.GONE);
                        } else {
                            if (channels.size() > 2)
                                if (selChannelId.equals("-1")) {
                                    des = "小主还没有发布过话题";
                                    doSth = "";
                                } else {
                                    des = "该圈还没人发布过话题，马上发布一个吧";
                                    doSth = "立即发布";
                                }
                            else {
                                des = ResLoader.getString(R.string.mashangchuangjian);
                                doSth = "立即创建";
                            }
                        }
                        tvCommentDes.setText(des);
                        tvCreateChannel.setText(doSth);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A tab switch resets the grid highlight to the first item, sets homeType and the
        // empty-list text, then reloads the channel list for the new tab. The text is computed
        // from the old tab's channels until the response rebuilds them.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                String des, doSth;
                channelAdapter.setShowStatus(false);
                ivMore.setImageResource(R.mipmap.ico7);
                channelAdapter.setSelChannel(0);
                channelAdapter.notifyDataSetChanged();
                if (tabId.equals(ATTENTION_PAGE)) {
                    homeType = ATTENTION_PAGE;
                    if (channels.size() > 2)
                        if (selChannelId.equals("0")) {
                            des = "小主还没有发布过话题";
                            doSth = "";
                        } else {
                            des = "该圈还没人发布过话题，马上发布一个吧";
                            doSth = "立即发布";
                        }
                    else {
                        des = ResLoader.getString(R.string.mashangguanzhu);
                        doSth = "立即关注";
                    }
                    llSearch.setVisibility(View.VISIBLE);
                    ivAdd.setVisibility(View.GONE);
                } else {
                    homeType = MY_GROUP_PAGE;
                    if (channels.size() > 2)
                        if (selChannelId.equals("-1")) {
                            des = "小主还没有发布过话题";
                            doSth = "";
                        } else {
                            des = "该圈还没人发布过话题，马上发布一个吧";
                            doSth = "立即发布";
                        }
                    else {
                        des = ResLoader.getString(R.string.mashangchuangjian);
                        doSth = "立即创建";
                    }
                    llSearch.setVisibility(View.GONE);
                    ivAdd.setVisibility(View.VISIBLE);
                }
                // mHandler is inherited from the base fragment, not declared in this class.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvHome.setSelection(0);
                    }
                }, 100);
                tvCommentDes.setText(des);
                tvCreateChannel.setText(doSth);
                // page must be 1 before getResponse, because its success path calls getArticles
                // with the current page.
                page = 1;
                getResponse();
            }
        });
        // The header and footer are added before setAdapter, which older Android releases require
        // for a ListView.
        lvHome.addHeaderView(header);
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_view, null);
        llLoading = (LinearLayout) footer.findViewById(R.id.llLoading);
        progress_bar = (ProgressBar) footer.findViewById(R.id.progress_bar);
        description = (TextView) footer.findViewById(R.id.description);
        lvHome.addFooterView(footer);
        homeArticles = new ArrayList<>();
        // Article cache key is the same as the channel key but ends in 1; only a first page is
        // ever stored under it.
        String articleJson = Utils.responseDBManager.getResponse(PrefController.getAccount().user_id + homeType + 1);
        if (!StringUtils.isEmpty(articleJson)) {
            ArticleListModel articleListModel = GsonUtil.fromJson(articleJson, ArticleListModel.class);
            if (articleListModel.getResult().articles != null)
                homeArticles.addAll(articleListModel.getResult().articles);
            // An empty cached list shows the empty-channel panel and hides the footer loader;
            // otherwise the reverse.
            if (homeArticles.size() == 0) {
                llEmptyChannel.setVisibility(View.VISIBLE);
                llLoading.setVisibility(View.GONE);
            } else {
                llEmptyChannel.setVisibility(View.GONE);
                llLoading.setVisibility(View.VISIBLE);
            }
        }
        articleAdapter = new ArticleAdapter(getActivity(), R.layout.item_list_article, homeArticles);
        // "0" is a placeholder until getArticles sets the adapter to the selected channel.
        articleAdapter.setChannelId("0");
        lvHome.setAdapter(articleAdapter);
        lvHome.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The back-to-top button is updated only when scrolling stops: hidden when the
                // header row is first, shown otherwise.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvHome.getFirstVisiblePosition() == 0)
                        ivToTop.setVisibility(View.INVISIBLE);
                    else
                        ivToTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, with the first visible row at
                // 5, 6 rows visible and 11 in total (header, 9 articles, footer), 5 + 6 equals 11,
                // so the next page is requested.
                if (homeArticles.size() != 0 && !onLoading && !noData && firstVisibleItem + visibleItemCount == totalItemCount) {
                    // onLoading is set before the request, so repeated onScroll calls while the
                    // footer stays visible do not bump page again. The article response or its
                    // failure clears it.
                    onLoading = true;
                    page++;
                    getArticles(selChannelId);
                }
            }
        });
        lvHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header. A tap on the footer gives position homeArticles.size()
                // + 1, which get rejects, and the catch then clears toPicDetail.
                if (position > 0)
                    try {
                        // Clearing needRefreshChannel keeps onResume from reloading everything
                        // when the user comes back from the detail screen.
                        needRefreshChannel = false;
                        toPicDetail = true;
                        startActivity(new Intent(getActivity(), ArticleDetailActivity.class).
                                putExtra("article", homeArticles.get(position - 1)).putExtra("isOwnner", homeType.equals(MY_GROUP_PAGE)));
                    } catch (Exception e) {
                        toPicDetail = false;
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     * Builds one tab indicator from tab_home_top with the given text, and keeps the my-group
     * indicator's tvPoint.
     */
    private View initTabView(int textResId) {
        View indicatorview = LayoutInflater.from(getActivity()).inflate(R.layout.tab_home_top, null);
        ((TextView) indicatorview.findViewById(R.id.tabText)).setText(textResId);
        if (textResId == R.string.my_group)
            tvPoint = (TextView) indicatorview.findViewById(R.id.tvPoint);
        return indicatorview;
    }

    /**
     * Requests the channel list as type 0 with no parameters, from the attention or the mine
     * endpoint according to homeType. The progress dialog shown here is closed in onSuccess or
     * onError.
     */
    private void getResponse() {
        ((BaseActivity) getActivity()).showProgressDialog();
        OKHttpClient.doPost(homeType.equals(ATTENTION_PAGE) ? "https://app-server.example/api/app/1.0/home"
                : "https://app-server.example/api/app/1.0/home/mine", new WeakHashMap<String, Object>(), this, 0);
    }

    /**
     * Requests one page of articles as type 1, using the page field. The adapter gets selChannelId
     * rather than the argument; every caller passes that same id.
     */
    private void getArticles(String channelId) {
        articleAdapter.setChannelId(selChannelId);
        ((BaseActivity) getActivity()).showProgressDialog();
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("channel_id", channelId);
        params.put("page", page);
        OKHttpClient.doPost("https://app-server.example/api/app/1.0/articles", params, this, 1);
    }
    /**
     * Sends the share fields from the last type 2 response to QQ as a default share. The result
     * comes back through onComplete, onError or onCancel of this class.
     */
    private void shareToQQ() {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, shareTitle);// 标题
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareDesc);// 摘要
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareWeb);// 内容地址
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareImg);// 网络图片地址　　
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, ResLoader.getString(R.string.app_name));// 应用名称
        PrivateGroupApplication.geTencent().shareToQQ(getActivity(), params, this);
    }

    /**
     * QQ空间分享
     */
    private void shareToQzone() {
        // Qzone's image-text share takes a list of image URLs, so the single shareImg is wrapped
        // in one.
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, shareTitle);// 标题
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, shareDesc);// 摘要
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, shareWeb);// 内容地址
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(shareImg);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);// 网络图片地址　　
        PrivateGroupApplication.geTencent().shareToQzone(getActivity(), params, this);
    }

    /**
     * Routes taps from the header, the list overlay buttons and the share dialog. super.onClick
     * runs first for every view.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvCreateChannel:
                // With at least two real channels this opens a new topic in the selected channel.
                // With fewer it opens search on the attention tab or group creation on the other
                // tab.
                if (channels.size() > 2){
                    // Channel id "190" is refused with a toast, and no topic screen is opened.
                    if(selChannelId.equals("190")){
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,"该圈不能发布话题");
                        return;
                    }
                    // Nothing happens until a channel response has set homeResult.
                    if (homeResult != null)
                        startActivity(new Intent(getActivity(), NewTopicActivity.class).
                                putExtra("isOwnner", !homeType.equals(ATTENTION_PAGE)).putExtra("channel", selChannel).putExtra("homeResult", homeResult));
                } else if (homeType.equals(ATTENTION_PAGE))
                    startActivity(new Intent(getActivity(), SearchActivity.class));
                else
                    startActivity(new Intent(getActivity(), CreateGroupActivity.class));
                break;
            case R.id.ivAdd:
                startActivity(new Intent(getActivity(), CreateGroupActivity.class));
                break;
            case R.id.ivToTop:
                // Hides the button and jumps to the top 100 ms after the tap.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ivToTop.setVisibility(View.INVISIBLE);
                        lvHome.setSelection(0);
                    }
                }, 100);
                break;
            case R.id.ivNewTopic:
                if (homeResult != null)
                    startActivity(new Intent(getActivity(), NewTopicActivity.class).putExtra("isOwnner", !homeType.equals(ATTENTION_PAGE)).putExtra("channel", selChannel).putExtra("homeResult", homeResult));
                break;
            case R.id.llSearch:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.ivMore:
                // Toggles the expanded state of the grid; the icon shows ico7a while expanded and
                // ico7 while collapsed.
                if (channelAdapter.getShowStatus()) {
                    ivMore.setImageResource(R.mipmap.ico7);
                } else {
                    ivMore.setImageResource(R.mipmap.ico7a);
                }
                channelAdapter.setShowStatus(!channelAdapter.getShowStatus());
                channelAdapter.notifyDataSetChanged();
                break;
            case R.id.ivShare:
                ((BaseActivity) getActivity()).showProgressDialog();
                WeakHashMap<String, Object> params = new WeakHashMap<>();
                params.put("channel_id", selChannelId);
                OKHttpClient.doPost("https://app-server.example/api/app/1.0/channels/share", params, HomeFragment.this, 2);
                break;
            case R.id.llWeChat:
                // The first argument is 0 for the llWeChat button and 1 for llWeChatMoments. The
                // dialog is closed right after each hand-off.
                WXShare.wechatShare(0, shareWeb, shareTitle, shareDesc, shareImg);
                shareDialog.dismiss();
                break;
            case R.id.llWeChatMoments:
                WXShare.wechatShare(1, shareWeb, shareTitle, shareDesc, shareImg);
                shareDialog.dismiss();
                break;
            case R.id.llQQQ:
                shareToQQ();
                shareDialog.dismiss();
                break;
            case R.id.llQZone:
                shareToQzone();
                shareDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a channel picked on the attention-group screen, whatever the request code. It loads
     * that channel's first page, always shows group info, and clears the grid highlight with -1. A
     * null data Intent throws inside the try and is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (data.getSerializableExtra("selChn") != null) {
                selChannel = (Channel) data.getSerializableExtra("selChn");
                selChannelId = selChannel.getChannel_id();
                page = 1;
                getArticles(selChannelId);
                llGroupInfo.setVisibility(View.VISIBLE);
                tvChannelName.setText(selChannel.getName());
                tvGroupId.setText(selChannel.getChannel_number());
                tvGroupMember.setText(selChannel.getMembers_count());
                channelAdapter.setSelChannel(-1);
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full reload takes priority. When needRefreshChannel is true, newTopic is left set, so the
     * next resume after that reloads the current channel's articles.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needRefreshChannel) {
            needRefreshChannel = false;
            getResponse();
        } else if (newTopic) {
            newTopic = false;
            page = 1;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    lvHome.setSelection(0);
                    ivToTop.setVisibility(View.INVISIBLE);
                }
            }, 100);
            // This reloads only page 1 of the current channel; the channel grid is kept.
            getArticles(selChannelId);
        }
    }

    @Override
    public void onDestroy() {
        // Set before super so the next instance of the fragment loads from the network on its
        // first resume.
        needRefreshChannel = true;
        super.onDestroy();
    }

    /**
     * Dispatches by request type: 0 is the channel list, 1 is an article page, 2 is share data.
     * The progress dialog is closed first for every type.
     */
    @Override
    public void onSuccess(String json, int type) {
        super.onSuccess(json, type);
        ((BaseActivity) getActivity()).dismissProgressDialog();
        switch (type) {
            case 0:
                try {
                    HomeGroupModel model = GsonUtil.fromJson(json, HomeGroupModel.class);
                    // Only a result_code of "0" is cached and applied, under the key for the tab
                    // that is active when the response arrives.
                    if (model.getResult_code().equals("0")) {
                        Utils.responseDBManager.add(json, PrefController.getAccount().user_id + homeType + 0);
                        homeResult = model.getResult();
                        PrivateImageLoader.getInstance(homeResult.banner_url, ivTopPic, R.mipmap.empty_hor);
                        // An empty or missing channel array keeps the previous channels and tile;
                        // the selection and articles are still refreshed below.
                        if (homeResult.channels != null && homeResult.channels.size() != 0) {
                            channels.clear();
                            channels.addAll(homeResult.channels);
                            Channel settingChannel = new Channel();
                            if (homeType.equals(ATTENTION_PAGE)) {
                                settingChannel.setName("排序");
                                settingChannel.setPicResId(R.mipmap.ico3_1);
                            } else {
                                settingChannel.setName("管理");
                                settingChannel.setPicResId(R.mipmap.ico23);
                            }
                            if (channels.size() < 4) {
                                channels.add(settingChannel);
                                gvChannel.setNumColumns(channels.size());
                                ivMore.setVisibility(View.INVISIBLE);
                            } else {
                                gvChannel.setNumColumns(4);
                                channels.add(3, settingChannel);
                                ivMore.setVisibility(View.VISIBLE);
                            }
                            channelAdapter.notifyDataSetChanged();
                        }
                        try {
                            boolean hasChannel = false;
                            for (Channel c : channels)
                                if (c.getChannel_id() != null && c.getChannel_id().equals(selChannelId)) {
                                    hasChannel = true;
                                    break;
                                }
                            if (StringUtils.isEmpty(selChannelId) || !hasChannel) {
                                selChannelId = channels.get(0).getChannel_id();
                                selChannel = channels.get(0);
                                tvChannelName.setText(channels.get(0).getName());
                            }
                            if (selChannelId.equals("0") || selChannelId.equals("-1"))
                                llGroupInfo.setVisibility(View.GONE);
                            else {
                                llGroupInfo.setVisibility(View.VISIBLE);
                                tvGroupId.setText(selChannel.getChannel_number());
                                tvGroupMember.setText(selChannel.getMembers_count());
                            }
                            String des, doSth;
                            if (channels.size() > 2)
                                if (selChannelId.equals("0") || selChannelId.equals("-1")) {
                                    des = "小主还没有发布过话题";
                                    doSth = "";
                                } else {
                                    des = "该圈还没人发布过话题，马上发布一个吧";
                                    doSth = "立即发布";
                                }
                            else
                            if (homeType.equals(ATTENTION_PAGE)) {
                                des = ResLoader.getString(R.string.mashangguanzhu);
                                doSth = "立即关注";
                            } else {
                                des = ResLoader.getString(R.string.mashangchuangjian);
                                doSth = "立即创建";
                            }
                            tvCommentDes.setText(des);
                            tvCreateChannel.setText(doSth);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Articles load after the selection is settled, so they always belong to
                        // the channel shown in tvChannelName.
                        getArticles(selChannelId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    // Both spinners are stopped, since the same type 1 response serves a pull-down
                    // refresh and a pull-up load.
                    refreshLayout.refreshFinish(0);
                    refreshLayout.loadmoreFinish(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The list is cleared before parsing, so a first-page response replaces what
                    // was shown. It is cleared even when the result code is not "0", which leaves
                    // the list empty, so the adapter is told at once.
                    if(page == 1) {
                        homeArticles.clear();
                        articleAdapter.notifyDataSetChanged();
                    }
                    ArticleListModel articleListModel = GsonUtil.fromJson(json, ArticleListModel.class);
                    if (articleListModel.getResult_code().equals("0")) {
                        // Only a first page is cached, so the cache never holds a later page
                        // alone.
                        if (page == 1)
                            Utils.responseDBManager.add(json, PrefController.getAccount().user_id + homeType + 1);
                        ArticleListModel.ArticleListResult articleResult = articleListModel.getResult();
                        if (articleResult.articles != null && articleResult.articles.size() != 0) {
                            for (ArticleListModel.ArticleListResult.ArticleInfo thisInfo : articleResult.articles){
                              try {
                                  // Files whose URL contains the fixed name are dropped from each
                                  // article. The per-article try means an article with no files
                                  // list is still added.
                                  for(Iterator<ArticleListModel.ArticleListResult.ArticleInfo.ArticleFile> it = thisInfo.files.iterator();it.hasNext();){
                                      ArticleListModel.ArticleListResult.ArticleInfo.ArticleFile removeFile = it.next();
                                      if(removeFile.file_url.contains("article_file_17b4d5aa857de26b273e5f3aac87662f.jpg"))
                                          it.remove();
                                  }
                              }catch (Exception e){ e.printStackTrace();}}
                            homeArticles.addAll(articleResult.articles);
                            noData = false;
                            onLoading = false;
                            // When the last visible row is the final article, the footer shows the
                            // have_none text. For example, with 10 articles and last visible
                            // position 10, the footer is past the screen. Otherwise the footer
                            // shows the loading spinner.
                            if (lvHome.getLastVisiblePosition() == homeArticles.size()) {
                                progress_bar.setVisibility(View.GONE);
                                description.setText(ResLoader.getString(R.string.have_none));
                            } else {
                                noData = false;
                                progress_bar.setVisibility(View.VISIBLE);
                                description.setText(ResLoader.getString(R.string.refreshing));
                                // After page 1 loads, page 2 is requested straight away, so the
                                // list is not left short; onLoading keeps the scroll listener from
                                // asking too. Later pages wait for the scroll listener or pull-up.
                                if (page == 1) {
                                    onLoading = true;
                                    page++;
                                    getArticles(selChannelId);
                                }
                            }
                        } else {
                            // An empty page sets noData, which stops scroll loading; page stays at
                            // the number that came back empty.
                            noData = true;
                            onLoading = false;
                            progress_bar.setVisibility(View.GONE);
                            description.setText(ResLoader.getString(R.string.have_none));
                        }
                        articleAdapter.notifyDataSetChanged();
                    }
                    // Runs even for a result code other than "0", so a failed first page shows the
                    // empty panel.
                    if (homeArticles.size() == 0) {
                        llEmptyChannel.setVisibility(View.VISIBLE);
                        llLoading.setVisibility(View.GONE);
                    } else {
                        llEmptyChannel.setVisibility(View.GONE);
                        llLoading.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    JSONObject share = Utils.toJson(json);
                    // result_code is read as an int here, while the other two types compare it to
                    // the string "0".
                    if (share.getInt("result_code") == 0) {
                        shareTitle = share.getJSONObject("result").getString("title");
                        shareDesc = share.getJSONObject("result").getString("content");
                        shareImg = share.getJSONObject("result").getString("logo");
                        shareWeb = share.getJSONObject("result").getString("share_url");
                        shareDialog.show();
                    } else {
                        // On a non-zero code the server's message is shown and the share dialog
                        // stays closed.
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,share.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * On failure the progress dialog and the refresh spinners are reset, and a failed article page
     * is stepped back so that the next scroll or pull-up asks for it again. The list is kept.
     */
    @Override
    public void onError(Exception e, int type) {
        ((BaseActivity) getActivity()).dismissProgressDialog();
        super.onError(e, type);
        try {
            refreshLayout.refreshFinish(0);
            refreshLayout.loadmoreFinish(0);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // For example, a failed page 3 sets page back to 2, so the next scroll asks for page 3
        // again.
        if (type == 1 && page > 1)
            page--;
        // Cleared for every request type, so a failed channel or share request also re-enables
        // scroll loading.
        onLoading = false;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; the fragment does nothing of its own on a back press.
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // A pull-down reloads the channels first; their success handler then loads page 1 of
        // articles.
        page = 1;
        getResponse();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Unlike the scroll listener, this does not check onLoading or noData; a failure is undone
        // by onError.
        page++;
        getArticles(selChannelId);
    }

    @Override
    public void onError(UiError arg0) {
        // QQ share callbacks: each one shows a short toast for failure, success or cancel.
        Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete(Object arg0) {
        Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(getActivity(), "分享已取消", Toast.LENGTH_SHORT).show();
    }
}
