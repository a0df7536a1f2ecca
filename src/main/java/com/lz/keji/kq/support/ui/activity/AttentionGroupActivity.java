/*
 * Lets the user split channels between a subscribed grid (DragGrid dgSel) and a muted grid
 * (OtherGridView ogvOther), and save that split. Each onResume posts request type 0, whose reply
 * refills selList and otherList. The edit button or the save dialog posts type 1 with both ID
 * lists, and onSuccess tells the replies apart by type. Outside edit mode a tap returns the tapped
 * Channel with result code 999. In edit mode a tap animates a bitmap copy of the item into the
 * other grid, and isMove blocks further taps until that animation ends.
 */
package com.lz.keji.kq.support.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.model.AttentionGroupListModel;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;
import com.lz.keji.kq.support.utils.widget.gridview.DragGrid;
import com.lz.keji.kq.support.utils.widget.gridview.OtherGridView;
import com.lz.keji.kq.support.utils.widget.gridview.adapter.DragAdapter;
import com.lz.keji.kq.support.utils.widget.gridview.adapter.OtherAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class AttentionGroupActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private OtherGridView ogvOther;
    private DragGrid dgSel;
    private DragAdapter selAdapter;
    private OtherAdapter otherAdapter;
    private List<Channel> selList;// 用户已选列表
    private List<Channel> otherList;// 其它板块列表
    private TextView tvEdit, tvTopAlert, tvBottomAlert;
    /**
     * 是否正在执行移动动画
     */
    private boolean isMove = false;
    /**
     * canEdit is true while the grids are in edit mode. willBack makes a successful save close the
     * screen; only the dialog's save button sets it.
     */
    private boolean canEdit = false, willBack = false;
    /**
     * Two-button prompt shown when leaving the screen by back or by the left action icon while
     * editing.
     */
    private Dialog saveDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAction(true, R.mipmap.back, R.mipmap.ico1, "编辑圈子");
        init();
    }

    private void init() {
        // Both dialog buttons go to this activity's onClick, where btnLeft saves and then leaves
        // and btnRight leaves without saving.
        saveDialog = Utils.createTwoBtnDiolog(this, "", "是否保存操作？", "保存", "不保存");
        saveDialog.findViewById(R.id.btnLeft).setOnClickListener(this);
        saveDialog.findViewById(R.id.btnRight).setOnClickListener(this);

        View view = LayoutInflater.from(this).inflate(R.layout.activity_attention_group, null);
        tvEdit = (TextView) view.findViewById(R.id.tvEdit);
        dgSel = (DragGrid) view.findViewById(R.id.dgSel);
        ogvOther = (OtherGridView) view.findViewById(R.id.ogvOther);
        tvTopAlert = (TextView) view.findViewById(R.id.tvTopAlert);
        tvBottomAlert = (TextView) view.findViewById(R.id.tvBottomAlert);
        addToBase(view);
        tvEdit.setOnClickListener(this);

        // Both lists start empty; the type 0 reply in onSuccess fills them.
        selList = new ArrayList<>();
        otherList = new ArrayList<>();
        selAdapter = new DragAdapter(this, selList);
        otherAdapter = new OtherAdapter(this, otherList);
        dgSel.setAdapter(selAdapter);
        ogvOther.setAdapter(otherAdapter);
        // 设置GRIDVIEW的ITEM的点击监听
        dgSel.setOnItemClickListener(this);
        ogvOther.setOnItemClickListener(this);
    }

    /**
     * Sends no parameters, and the reply comes back to onSuccess with type 0. Because onResume
     * calls this, the lists are reloaded from the server each time the screen comes to the
     * foreground, replacing any moves not yet saved.
     */
    private void getResponse() {
        showProgressDialog();
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        OKHttpClient.doPost("https://www.app.example/kuaiquan/api/app/1.0/channels/subscribed", params, this, 0);
    }

    /**
     * Joins channel IDs, each followed by a comma: subscribed channels 3 and 5 give channel_ids
     * "3,5,", and an empty grid gives an empty string. IDs are read from each adapter's list in
     * its current order, and the reply arrives as type 1.
     */
    private void sendRequest() {
        showProgressDialog();
        String selChannels = "", otherChannels = "";
        for (Channel channel : selAdapter.getChannnelLst()) {
            selChannels += channel.getChannel_id() + ",";
        }

        for (Channel channel : otherAdapter.getChannnelLst()) {
            otherChannels += channel.getChannel_id() + ",";
        }
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("channel_ids", selChannels);
        params.put("muted_channel_ids", otherChannels);
        OKHttpClient.doPost("https://www.app.example/kuaiquan/api/app/1.0/channels/subscribed/save", params, this, 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Back while editing opens the save prompt instead of leaving; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canEdit) {
                saveDialog.show();
            } else {
                finish();
            }
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvEdit:
                // canEdit still holds the old mode here, so the adapters receive the mode being
                // entered; canEdit is flipped only at the end of this case.
                selAdapter.setEditAble(!canEdit);
                otherAdapter.setEditAble(!canEdit);
                selAdapter.notifyDataSetChanged();
                otherAdapter.notifyDataSetChanged();
                // Leaving edit mode saves at once. willBack stays false, so the screen stays open
                // after a successful save.
                if (canEdit) {
                    tvTopAlert.setVisibility(View.INVISIBLE);
                    tvBottomAlert.setVisibility(View.GONE);
                    dgSel.setCanLongClickAble(false);
                    tvEdit.setText("编辑");
                    tvEdit.setBackgroundResource(R.color.A1);
                    sendRequest();
                } else {
                    tvTopAlert.setVisibility(View.VISIBLE);
                    tvBottomAlert.setVisibility(View.VISIBLE);
                    dgSel.setCanLongClickAble(true);
                    tvEdit.setText("保存");
                    tvEdit.setBackgroundResource(R.color.A2);
                }
                canEdit = !canEdit;
                break;
            // The left action icon behaves like the back key.
            case R.id.ivActionLeft:
                if (canEdit) {
                    saveDialog.show();
                } else {
                    finish();
                }
                break;
            case R.id.ivActionRight:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.btnLeft:
                saveDialog.dismiss();
                // Makes a successful save reply finish the activity; a failed reply shows the
                // error and leaves the screen open.
                willBack = true;
                sendRequest();
                break;
            case R.id.btnRight:
                saveDialog.dismiss();
                finish();
                break;
        }
    }

    /**
     * 点击ITEM移动动画
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // Ignores taps while a move is running. isMove is cleared in onAnimationEnd or on the
        // early return for position 0 below.
        if (isMove) {
            return;
        }
        isMove = true;
        switch (parent.getId()) {
            case R.id.dgSel: {
                // Outside edit mode a tap picks the channel, which is returned in the selChn extra
                // with result code 999 before the activity finishes.
                if (!canEdit) {
                    HomeFragment.needRefreshChannel = false;
                    HomeFragment.toPicDetail = true;
                    Intent intent = new Intent();
                    intent.putExtra("selChn", ((DragAdapter) parent.getAdapter()).getItem(position));
                    this.setResult(999, intent);
                    finish();
                    return;
                }
                // The first subscribed channel, at position 0, cannot be moved out.
                if (position < 1) {
                    isMove = false;
                    return;
                }
                final ImageView moveUserImageView = getView(view);
                if (moveUserImageView != null) {
                    TextView newTextView = (TextView) view.findViewById(R.id.tvChannelName);
                    // The start point is the on-screen position of the item's name label.
                    final int[] startLocation = new int[2];
                    newTextView.getLocationInWindow(startLocation);
                    final Channel channel = ((DragAdapter) parent.getAdapter()).getItem(position);// 获取点击的频道内容
                    // The muted grid's new last item stays hidden while the copy flies to it and
                    // is shown in onAnimationEnd. The channel is marked 0 when it moves to the
                    // muted list and 1 when it moves to the subscribed list.
                    otherAdapter.setVisible(false);
                    // 添加到最后一个
                    channel.setSelected(0);
                    otherAdapter.addItem(channel);
                    // The 50 ms delay gives the muted grid time to lay out the appended item,
                    // whose position becomes the end point. setRemove receives the tapped position
                    // here, and remove() is called on the same adapter in onAnimationEnd.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                int[] endLocation = new int[2];
                                // 获取终点的坐标
                                ogvOther.getChildAt(ogvOther.getLastVisiblePosition()).getLocationInWindow(endLocation);
                                MoveAnim(moveUserImageView, startLocation, endLocation, channel, dgSel);
                                selAdapter.setRemove(position);
                            } catch (Exception localException) {
                                localException.printStackTrace();
                            }
                        }
                    }, 50L);
                }
            }
            break;
            default: {
                // Same pick-and-return path as in the subscribed grid.
                if (!canEdit) {
                    HomeFragment.needRefreshChannel = false;
                    HomeFragment.toPicDetail = true;
                    Intent intent = new Intent();
                    intent.putExtra("selChn", ((OtherAdapter) parent.getAdapter()).getItem(position));
                    this.setResult(999, intent);
                    finish();
                    return;
                }
                // Unlike the subscribed grid, any muted item may be moved, including position 0.
                final ImageView moveOtherImageView = getView(view);
                if (moveOtherImageView != null) {
                    TextView newTextView = (TextView) view.findViewById(R.id.tvChannelName);
                    final int[] startLocation = new int[2];
                    newTextView.getLocationInWindow(startLocation);
                    final Channel channel = ((OtherAdapter) parent.getAdapter()).getItem(position);
                    selAdapter.setVisible(false);
                    // 添加到最后一个
                    channel.setSelected(1);
                    selAdapter.addItem(channel);
                    // Mirrors the subscribed case: the end point is the last visible item of the
                    // subscribed grid, and setRemove goes to the muted adapter.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                int[] endLocation = new int[2];
                                // 获取终点的坐标
                                dgSel.getChildAt(dgSel.getLastVisiblePosition()).getLocationInWindow(endLocation);
                                MoveAnim(moveOtherImageView, startLocation, endLocation, channel, ogvOther);
                                otherAdapter.setRemove(position);
                            } catch (Exception localException) {
                            }
                        }
                    }, 50L);
                }
                break;

            }
        }
    }

    /**
     * 点击拖拽动画
     */
    private void MoveAnim(View moveView, int[] startLocation, int[] endLocation, final Channel moveChannel, final GridView clickGridView) {
        // Moves a bitmap copy of the tapped item from startLocation to endLocation over 300 ms in
        // an overlay on the decor view, then removes the copy and its overlay and updates both
        // adapters.
        isMove = true;
        int[] initLocation = new int[2];
        moveView.getLocationInWindow(initLocation);
        final ViewGroup moveViewGroup = getMoveViewGroup();
        final View mMoveView = getMoveView(moveViewGroup, moveView, initLocation);
        // Start and end are window coordinates, both taken with getLocationInWindow.
        TranslateAnimation moveAnimation = new TranslateAnimation(startLocation[0], endLocation[0], startLocation[1], endLocation[1]);
        moveAnimation.setDuration(300L);
        AnimationSet moveAnimationSet = new AnimationSet(true);
        // With fillAfter false the copy is not held at the end point; onAnimationEnd removes it
        // from the window in any case.
        moveAnimationSet.setFillAfter(false);
        moveAnimationSet.addAnimation(moveAnimation);
        mMoveView.startAnimation(moveAnimationSet);
        moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                isMove = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                moveViewGroup.removeView(mMoveView);
                ((ViewGroup) getWindow().getDecorView()).removeView(moveViewGroup);
                // clickGridView gives the direction. A tap in the DragGrid reveals the muted
                // grid's new item and calls remove on the subscribed adapter; otherwise the roles
                // are swapped.
                if (clickGridView instanceof DragGrid) {
                    otherAdapter.setVisible(true);
                    otherAdapter.notifyDataSetChanged();
                    selAdapter.remove();
                } else {
                    selAdapter.setVisible(true);
                    selAdapter.notifyDataSetChanged();
                    otherAdapter.remove();
                }
                // Taps are unlocked only after both adapters have been updated.
                isMove = false;
            }
        });
    }

    /**
     * 获取移动的VIEW，放入对应ViewGroup布局容器
     */
    private View getMoveView(ViewGroup viewGroup, View view, int[] initLocation) {
        // The copy is placed in the overlay by margins equal to its window coordinates, which
        // works because the overlay layout fills the decor view.
        int x = initLocation[0];
        int y = initLocation[1];
        viewGroup.addView(view);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParams.leftMargin = x;
        mLayoutParams.topMargin = y;
        view.setLayoutParams(mLayoutParams);
        return view;
    }

    /**
     * 创建移动的ITEM对应的ViewGroup布局容器
     */
    private ViewGroup getMoveViewGroup() {
        // Adds a full-size LinearLayout to the window's decor view so the moving copy is drawn
        // above both grids; onAnimationEnd removes it again.
        ViewGroup moveViewGroup = (ViewGroup) getWindow().getDecorView();
        LinearLayout moveLinearLayout = new LinearLayout(this);
        moveLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        moveViewGroup.addView(moveLinearLayout);
        return moveLinearLayout;
    }

    /**
     * 获得所点击的条目ITEM的VIEW
     */
    private ImageView getView(View view) {
        // Drops any old cache before rebuilding it, then takes the bitmap through
        // Bitmap.createBitmap while the cache is still enabled. The ImageView therefore shows the
        // item as it looked when tapped.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(cache);
        return iv;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getResponse();
    }

    @Override
    public void onSuccess(String s, int type) {
        super.onSuccess(s, type);
        // The progress dialog is dismissed for both request types before the reply is parsed.
        dismissProgressDialog();
        switch (type) {
            case 0:
                try {
                    AttentionGroupListModel model = GsonUtil.fromJson(s, AttentionGroupListModel.class);
                    // Here result_code is compared as a string. Any exception while parsing or
                    // reading the reply is caught and printed.
                    if (model.getResult_code().equals("0")) {
                        AttentionGroupListModel.AttentionListResult result = model.getResult();
                        // Both lists are cleared first and both adapters are notified, so a side
                        // that received no items shows none.
                        selList.clear();
                        otherList.clear();
                        if (result.channels != null && result.channels.size() != 0) {
                            selList.addAll(result.channels);
                        }
                        if (result.muted_channels != null && result.muted_channels.size() != 0) {
                            otherList.addAll(result.muted_channels);
                        }
                        selAdapter.notifyDataSetChanged();
                        otherAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    JSONObject obj = Utils.toJson(s);
                    // Here result_code is read as an int from the raw JSON. On success
                    // HomeFragment.needRefreshChannel is set to true, and the screen closes only
                    // if the dialog set willBack.
                    if (obj.getInt("result_code") == 0) {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "保存成功");
                        HomeFragment.needRefreshChannel = true;
                        if (willBack) {
                            finish();
                        }
                    } else {
                        // A non-zero code is expected to carry error.message, which is shown as a
                        // toast; a missing field throws and is caught below.
                        JSONObject errorObj = obj.getJSONObject("error");
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, errorObj.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onError(Exception e, int type) {
        // Any failed request shows the same network toast. willBack is left as it is, so the
        // screen stays open after a failed save.
        super.onError(e, type);
        dismissProgressDialog();
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "网络错误，请检查您的网络");
    }
}
