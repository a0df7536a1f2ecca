/*
 * Backs a grid of Channel items with no drag support; each row shows a name and an icon. In edit
 * mode, every row, including the first, gets a delete icon. The icon asks for confirmation, posts
 * the channel_id to the unsubscribe endpoint and, on result_code 0, drops that channel and
 * refreshes. setRemove marks a row to be drawn as an empty placeholder, remove then deletes it,
 * and isVisible set to false blanks the last row.
 */
package com.lz.keji.kq.support.utils.widget.gridview.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class OtherAdapter extends BaseAdapter {


    /**
     * Cast to BaseActivity for the progress dialog, so the context must be an activity of that
     * type.
     */
    private Context context;

    private ImageView ivPic, ivDel;
    private TextView item_text;
    /**
     * Public and mutated in place by addItem, remove and the unsubscribe callback; getChannnelLst
     * returns this same list.
     */
    public List<Channel> channelList;//频道列表

    /**
     * 用来控制GridView是否可以进入编辑模式,true-可以进入编辑模式，false-不可以进入编辑模式
     */
    private boolean isEdit = false;

    /**
     * Affects only rows built afterward; the grid must be refreshed for existing rows to change.
     */
    public void setEditAble(boolean isEdit) {
        this.isEdit = isEdit;
    }


    public OtherAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channelList = channels;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no rows.
        return channelList == null ? 0 : channelList.size();
    }

    @Override
    public Channel getItem(int position) {
        // Returns null for a null or empty list; otherwise an out-of-range position throws from
        // List.get.
        if (channelList != null && channelList.size() != 0) {
            return channelList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are removed.
        return position;
    }

    /**
     * 获取数据---------------------------------
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call instead of reusing convertView, so no row state carries
        // over.
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel_show, null);
        ivDel = (ImageView) view.findViewById(R.id.ivDel);
        // Unlike DragAdapter, position 0 also shows the delete icon in edit mode.
        ivDel.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        ivPic = (ImageView) view.findViewById(R.id.ivPic);
        ivPic.setVisibility(View.VISIBLE);
        item_text = (TextView) view.findViewById(R.id.tvChannelName);
        // Captured as final so the callbacks remove this exact object even if indexes have shifted
        // by then.
        final Channel channel = getItem(position);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = Utils.createTwoBtnDiolog(context, "取消关注", "确认取消关注圈子？");
                dialog.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        ((BaseActivity) context).showProgressDialog();
                        WeakHashMap<String, Object> params = new WeakHashMap<>();
                        params.put("channel_id", channel.getChannel_id());
                        // On success, the body is parsed as JSON with an int result_code. A
                        // non-zero code shows error.message, and any parse or field failure falls
                        // to the catch with a generic failure toast.
                        OKHttpClient.doPost("https://www.app.example/api/app/1.0/channels/unsubscribed", params, new PrivateStringCallBack() {
                            @Override
                            public void onSuccess(String response, int id) {
                                try {
                                    ((BaseActivity) context).dismissProgressDialog();
                                    JSONObject json = Utils.toJson(response);
                                    if (json.getInt("result_code") == 0) {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已取消关注");

                                        // Removes the channel this row was built for, wherever
                                        // the list has moved it since.
                                        channelList.remove(channel);
                                        notifyDataSetChanged();
                                    } else {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, json.getJSONObject("error").getString("message"));
                                    }
                                } catch (Exception e) {
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "取消关注失败，请重试");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Exception e, int id) {
                                ((BaseActivity) context).dismissProgressDialog();
                                // Network errors hide the progress dialog and leave the list
                                // unchanged.
                                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "取消关注失败，请重试");
                            }
                        }, position);
                    }
                });
                dialog.show();
            }
        });
        // The icon comes from picResId when logo is empty; otherwise it is loaded from the logo
        // URL with default_group as the placeholder.
        item_text.setText(channel.getName());
        if (StringUtils.isEmpty(channel.getLogo())) {
            ivPic.setImageResource(channel.getPicResId());
        } else {
            PrivateImageLoader.getInstance(channel.getLogo(), ivPic, R.mipmap.default_group);
        }


        // While isVisible is false, the last row renders as an empty slot; with 3 items that is
        // position 2.
        if (!isVisible && (position == -1 + channelList.size())) {
            item_text.setText("");
            ivDel.setVisibility(View.INVISIBLE);
            ivPic.setVisibility(View.INVISIBLE);
        }
        // The row marked by setRemove is drawn empty until remove deletes it; -1 matches no
        // position.
        if ((remove_position == position)) {
            item_text.setText("");
            ivDel.setVisibility(View.INVISIBLE);
            ivPic.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * 获取频道列表
     *
     * @return
     */
    public List<Channel> getChannnelLst() {
        return channelList;
    }

    // 添加频道列表
    public void addItem(Channel channel) {
        // Appends to the end without tracking a change flag.
        channelList.add(channel);
        notifyDataSetChanged();
    }

    // 设置删除的position
    public void setRemove(int position) {
        // Only marks the row; the item stays in the list until remove is called.
        remove_position = position;
        notifyDataSetChanged();
    }

    // 删除频道列表
    public void remove() {
        // Needs a prior setRemove with a valid index; with the default -1, List.remove throws
        // IndexOutOfBoundsException.
        channelList.remove(remove_position);
        remove_position = -1;
        notifyDataSetChanged();
    }

    public void setListDate(List<Channel> list) {
        // Replaces the backing list without notifyDataSetChanged, so the grid keeps its old rows
        // until a refresh is triggered.
        channelList = list;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * -1 means no row is marked for removal.
     */
    public int remove_position = -1;
    /**
     * When false, getView draws the last row as an empty placeholder.
     */
    boolean isVisible = true;
}
