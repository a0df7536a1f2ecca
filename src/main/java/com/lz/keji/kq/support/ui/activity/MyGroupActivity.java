/*
 * Shows the channels the user owns as a radio row above a paged, pull-to-refresh member list, and
 * lets the user create, edit and delete channels and remove members. Every server call is an
 * OKHttpClient.doPost back to this activity, and onSuccess and onError dispatch on the request
 * code: 0 loads the channel list, 1 loads a member page, 2 removes a member, 3 deletes a channel
 * and 4 loads channel details before editing. Startup loads the channel list, which builds the
 * radio row and then requests page 1 of the selected channel's members. The fields selChannel,
 * selId, page and delPos carry state between a request and its response.
 */
package com.lz.keji.kq.support.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.GroupMemberAdapter;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.model.GroupMemberModel;
import com.lz.keji.kq.support.model.MyGroupModel;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * 管理及展示用户创建的群组
 */
public class MyGroupActivity extends BaseActivity {

    private View vEmpty;

    private PullToRefreshLayout refreshLayout;

    private ListView lvMyGroup;

    private RadioGroup rgMyGroup;

    private ImageView ivPic;

    private TextView tvGroupName, tvGroupNum, tvMember;

    private GroupMemberAdapter adapter;

    /**
     * Backing list shared with the adapter; member responses append to it or clear it, and
     * removals edit it in place before notifyDataSetChanged.
     */
    private List<GroupMemberModel.GroupMemberResult.GroupMember> list = new ArrayList<>();

    /**
     * Member page number sent with request 1; it starts at 1, rises with each load-more and falls
     * back by one on a failed load.
     */
    private int page = 1;

    private MyGroupModel.MyGroupResult myGroupResult;

    /**
     * Channel whose header fields are shown and whose id every member, delete and details request
     * uses; it stays null until the channel list has loaded.
     */
    private Channel selChannel;

    /**
     * Id of the last channel the user checked, used by initRadioButton to keep that channel
     * selected when the list is rebuilt.
     */
    private String selId = null;

    /**
     * Index into list of the member whose delete request is in flight, read when the request-2
     * response arrives.
     */
    private int delPos = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAction(true, R.mipmap.back, R.mipmap.add_green, "管理圈子");
        init();
        // The channel list must arrive before any member request, because getMemberResponse reads
        // selChannel.
        getMyGroupList();
    }

    /**
     * 初始化
     */
    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_mygroup, null);
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refreshLayout);
        lvMyGroup = (ListView) view.findViewById(R.id.lvMyGroup);
        vEmpty = view.findViewById(R.id.vEmpty);
        refreshLayout.setOnRefreshListener(this);
        view.findViewById(R.id.tvCreateChannel).setOnClickListener(this);
        // The main layout goes into the base activity's content area, and the header layout
        // becomes list row 0.
        addToBase(view);
        View header = LayoutInflater.from(this).inflate(R.layout.header_mygroup, null);
        rgMyGroup = (RadioGroup) header.findViewById(R.id.rgMyGroup);
        ivPic = (ImageView) header.findViewById(R.id.ivPic);
        tvGroupName = (TextView) header.findViewById(R.id.tvGroupName);
        tvGroupNum = (TextView) header.findViewById(R.id.tvGroupNum);
        tvMember = (TextView) header.findViewById(R.id.tvMember);
        rgMyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                try {
                    // Each radio carries its Channel as its tag, set in initRadioButton. A
                    // checkedId of -1 finds no view, and the resulting exception is caught below.
                    Channel channel = (Channel) (radioGroup.findViewById(checkedId)).getTag();
                    PrivateImageLoader.getInstance(channel.getLogo(), ivPic, R.mipmap.default_group);
                    tvGroupName.setText(channel.getName());
                    tvGroupNum.setText(channel.getChannel_number());
                    tvMember.setText(channel.getMembers_count());
                    selChannel = channel;
                    selId = channel.getChannel_id();
                    // Resetting to page 1 makes the response clear the previous channel's members
                    // before adding the new ones.
                    page = 1;
                    getMemberResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        ivPic.setOnClickListener(this);
        header.findViewById(R.id.tvModify).setOnClickListener(this);
        header.findViewById(R.id.tvDelete).setOnClickListener(this);
        lvMyGroup.addHeaderView(header);
        addFooter(lvMyGroup);
        adapter = new GroupMemberAdapter(this, R.layout.item_group_member, list);
        lvMyGroup.setAdapter(adapter);
        lvMyGroup.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only when the last row is visible, no load is running, the
                // last load returned members, and the list is not empty; totalItemCount also
                // counts the header and footer rows.
                if (list.size() != 0 && !onLoading && !noData && firstVisibleItem + visibleItemCount == totalItemCount) {
                    onLoading = true;
                    page++;
                    getMemberResponse();
                }
            }

        });
    }

    /**
     * Rebuilds the radio row from myGroupResult.channels, checks the channel matching selId or
     * else the first one, and fills the header from selChannel. It assumes channels is non-empty,
     * which onSuccess case 0 ensures before calling it.
     */
    private void initRadioButton() {
        // Clears the radios from any earlier load so the row mirrors the latest channel list.
        rgMyGroup.removeAllViews();
        boolean selFound = false;
        for (int i = 0; i < myGroupResult.channels.size(); i++) {
            try {
                boolean exist = true;
                RadioButton goupRadio;
                try {
                    goupRadio = (RadioButton) rgMyGroup.getChildAt(i);
                } catch (Exception e) {
                    // a child that is not a RadioButton is replaced by a new one
                    goupRadio = null;
                    e.printStackTrace();
                }
                if (goupRadio == null) {
                    exist = false;
                    goupRadio = (RadioButton) LayoutInflater.from(this).inflate(R.layout.group_radio, null);
                }
                goupRadio.setText(myGroupResult.channels.get(i).getName());
                goupRadio.setTag(myGroupResult.channels.get(i));
                // Ids run from 1 to n in list order, so the third channel's radio gets id 3; the
                // checked-change listener finds the radio by this id.
                goupRadio.setId(i + 1);
                if (!selFound && !StringUtils.isEmpty(selId)) {
                    if (myGroupResult.channels.get(i).getChannel_id().equals(selId)) {
                        selChannel = myGroupResult.channels.get(i);
                        selFound = true;
                    }
                }
                // With no earlier choice the first radio is checked; otherwise only the radio
                // whose channel id equals selId is checked.
                if ((StringUtils.isEmpty(selId) && i == 0) || (!StringUtils.isEmpty(selId) && myGroupResult.channels.get(i).getChannel_id().equals(selId))) {
                    goupRadio.setChecked(true);
                }
                if (!exist) {
                    rgMyGroup.addView(goupRadio);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If selId matched nothing, for example after that channel was deleted, the first channel
        // becomes selected.
        if (!selFound) {
            selChannel = myGroupResult.channels.get(0);
        }
        PrivateImageLoader.getInstance(selChannel.getLogo(), ivPic, R.mipmap.default_group);
        tvGroupName.setText(selChannel.getName());
        tvGroupNum.setText(selChannel.getChannel_number());
        tvMember.setText(selChannel.getMembers_count());
    }

    /**
     * 获取我的圈子列表
     */
    private void getMyGroupList() {
        showProgressDialog();
        // The channel-list request sends no parameters; its response is handled as request code 0.
        OKHttpClient.doPost("https://www.groups.example/kuaiquan/api/app/1.0/channels/mine", new WeakHashMap<String, Object>(), this, 0);
    }

    /**
     * 获取群组成员列表
     */
    private void getMemberResponse() {
        showProgressDialog();
        try {
            WeakHashMap<String, Object> params = new WeakHashMap<>();
            // Any exception while building or sending the request, such as selChannel still being
            // null, closes the progress dialog so it is not left showing.
            params.put("channel_id", selChannel.getChannel_id());
            params.put("page", page);
            OKHttpClient.doPost("https://www.groups.example/kuaiquan/api/app/1.0/channels/members", params, this, 1);
        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * 移除群组成员
     */
    public void delGroupMember(int pos) {
        showProgressDialog();
        // The response does not say which row was removed, so the index is kept here for case 2.
        delPos = pos;
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("channel_id", selChannel.getChannel_id());
        params.put("user_id", list.get(pos).user_id);
        OKHttpClient.doPost("https://www.groups.example/kuaiquan/api/app/1.0/channels/members/delete", params, this, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ivActionRight:
            case R.id.tvCreateChannel:
                // The title bar's right button and the create text both open the create screen.
                // Request code 100 is shared with editing, and onActivityResult reloads on any
                // RESULT_OK.
                startActivityForResult(new Intent(this, CreateGroupActivity.class), 100);
                break;
            case R.id.tvModify:
                showProgressDialog();
                WeakHashMap<String, Object> params4 = new WeakHashMap<>();
                params4.put("channel_id", selChannel.getChannel_id());
                // Full settings are fetched first; case 4 copies them into selChannel before
                // opening the editor.
                OKHttpClient.doPost("https://www.groups.example/kuaiquan/api/app/1.0/channels/details", params4, this, 4);
                break;
            case R.id.tvDelete:
                final Dialog delDialog = Utils.createTwoBtnDiolog(this, "删除圈子", "确定要删除该圈子？");
                // The dialog's left button confirms the delete; the request carries code 3.
                delDialog.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showProgressDialog();
                        WeakHashMap<String, Object> params3 = new WeakHashMap<>();
                        params3.put("channel_id", selChannel.getChannel_id());
                        OKHttpClient.doPost("https://www.groups.example/kuaiquan/api/app/1.0/channels/delete", params3, MyGroupActivity.this, 3);
                        delDialog.dismiss();
                    }
                });
                delDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Static flag telling the home screen to reload its channels, since a channel was
            // created or edited.
            HomeFragment.needRefreshChannel = true;
            getMyGroupList();
        }
    }

    @Override
    public void onSuccess(String response, int requestCode) {
        super.onSuccess(response, requestCode);
        try {
            switch (requestCode) {
                case 0:
                    MyGroupModel myGroupModel = GsonUtil.fromJson(response, MyGroupModel.class);
                    if (myGroupModel.getResult_code().equals("0")) {
                        myGroupResult = myGroupModel.getResult();
                        // A list holding only the "-1" entry has no group of the user's either.
                        if (myGroupResult.channels == null || myGroupResult.channels.size() <= 0 || (myGroupResult.channels.size() == 1 && myGroupResult.channels.get(0).getChannel_id().equals("-1"))) {
                            dismissProgressDialog();
                            vEmpty.setVisibility(View.VISIBLE);
                        } else {
                            // Only a leading "-1" entry is removed, so the radios and selection
                            // cover real channels only.
                            if (myGroupResult.channels.get(0).getChannel_id().equals("-1")) {
                                myGroupResult.channels.remove(0);
                            }
                            vEmpty.setVisibility(View.GONE);
                            initRadioButton();
                            getMemberResponse();
                        }
                    } else {
                        dismissProgressDialog();
                        // A non-zero result code hides the list, header included.
                        lvMyGroup.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 1:
                    try {
                        dismissProgressDialog();
                        // Both spinners are stopped because a member request can come from either
                        // a pull-down refresh or a pull-up load.
                        refreshLayout.refreshFinish(0);
                        refreshLayout.loadmoreFinish(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    GroupMemberModel memberModel = GsonUtil.fromJson(response, GroupMemberModel.class);
                    if (memberModel.getResult_code().equals("0")) {
                        if (page == 1) {
                            list.clear();
                        }
                        if (memberModel.getResult().members != null && memberModel.getResult().members.size() != 0) {
                            list.addAll(memberModel.getResult().members);
                            noData = false;
                            onLoading = false;
                            // Row 0 is the header, so position list.size() is the last member row.
                            // With 10 members, a last visible position of 10 means the footer row
                            // 11 is not showing, and the footer then reads "have none". Otherwise
                            // it shows the loading text.
                            if (lvMyGroup.getLastVisiblePosition() == list.size()) {
                                progress_bar.setVisibility(View.GONE);
                                description.setText(ResLoader.getString(R.string.have_none));
                            } else {
                                noData = false;
                                progress_bar.setVisibility(View.VISIBLE);
                                description.setText(ResLoader.getString(R.string.refreshing));
                                // After a first page that did not reach this row, page 2 is
                                // requested right away instead of waiting for a scroll.
                                if (page == 1) {
                                    page++;
                                    getMemberResponse();
                                }
                            }
                        } else {
                            noData = true;
                            onLoading = false;
                            progress_bar.setVisibility(View.GONE);
                            description.setText(ResLoader.getString(R.string.have_none));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "没有更多内容了");
                    }
                    break;
                case 2:
                    dismissProgressDialog();
                    JSONObject jsonObject = Utils.toJson(response);
                    // This response is read as raw JSON with an integer result_code, whereas cases
                    // 0 and 1 compare the model's code with the string "0".
                    if (jsonObject.getInt("result_code") == 0) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "成员已删除");
                        if (delPos != -1) {
                            list.remove(delPos);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, jsonObject.getJSONObject("error").getString("message"));
                    }
                    break;
                case 3:
                    dismissProgressDialog();
                    JSONObject delObj = Utils.toJson(response);
                    if (delObj.getInt("result_code") == 0) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "圈子已删除");
                        // After a channel is deleted, the home screen is flagged to refresh and
                        // the channel list is reloaded. initRadioButton then falls back to the
                        // first channel if selId no longer matches.
                        HomeFragment.needRefreshChannel = true;
                        getMyGroupList();
                    } else {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, delObj.getJSONObject("error").getString("message"));
                    }
                    break;
                case 4:
                    dismissProgressDialog();
                    JSONObject obj = Utils.toJson(response);
                    if (obj.getInt("result_code") == 0) {
                        obj = obj.getJSONObject("result");
                        // The details response adds the search, verification and phone settings to
                        // the selected channel before it is passed as the "channel" extra to the
                        // editor.
                        selChannel.setCan_be_found_by_name(obj.getBoolean("can_be_found_by_name"));
                        selChannel.setCan_be_found_by_phone(obj.getBoolean("can_be_found_by_phone"));
                        selChannel.setNeed_verify(obj.getBoolean("need_verify"));
                        selChannel.setPhone(obj.getString("phone"));
                        startActivityForResult(new Intent(this, CreateGroupActivity.class).putExtra("channel", selChannel), 100);
                    } else {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, obj.getJSONObject("error").getString("message"));
                    }
                    break;
            }
        } catch (Exception e) {
            // Parse failures, such as a missing key in any case, end up here with the message
            // logged.
            writeLog(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception error, int requestCode) {
        super.onError(error, requestCode);
        dismissProgressDialog();
        // Failures of requests 0 and 3 only close the progress dialog, with no toast.
        switch (requestCode) {
            case 1:
                try {
                    refreshLayout.refreshFinish(0);
                    refreshLayout.loadmoreFinish(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The failed page is asked for again by the next scroll or pull-up.
                onLoading = false;
                // The guard keeps page at least 1, so a failed first page is not decremented to 0.
                if (page > 1)
                    page--;
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "加载失败");
                break;
            case 2:
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "成员删除失败");
                break;
            case 4:
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "获取圈子详情失败");
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        super.onRefresh(pullToRefreshLayout);
        // With no channel loaded there is nothing to refresh, so the spinner is stopped at once.
        if (selChannel == null) {
            try {
                refreshLayout.refreshFinish(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            page = 1;
            getMemberResponse();
        }
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        super.onLoadMore(pullToRefreshLayout);
        if (selChannel == null) {
            try {
                refreshLayout.loadmoreFinish(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Pull-up advances the same page counter the scroll listener uses.
            page++;
            getMemberResponse();
        }
    }
}
