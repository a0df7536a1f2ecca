/*
 * Lists channel search results with logo, name, number and member count, and lets the user
 * subscribe to a channel not yet subscribed. One verification dialog is built in the constructor
 * and shared by all rows. A click on a row's add icon either posts the subscription at once or
 * rebinds the dialog's send button to that row and shows the dialog. attentionGroup posts the
 * request behind a progress dialog, and its callback reads the shared needVerify flag to choose
 * between marking the row subscribed and showing a waiting notice. The context must be a
 * BaseActivity, because attentionGroup casts it to show and hide progress.
 */
package com.lz.keji.kq.support.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.model.SearchGroupModel;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class SearchGroupAdapter extends PrivateBaseAdapter<SearchGroupModel.SearchGroup.SearchChannel> {

    private Context context;
    private ViewHolder holder;
    /**
     * Single dialog reused for every row; its left button's listener is replaced on each add
     * click, so it always acts on the last row clicked.
     */
    private Dialog dialog;
    private EditText etMsg;
    private Button left;

    /**
     * Set to true only while a request that carries a verification message is pending, and reset
     * to false after the response or error; the success callback reads it to choose the outcome.
     */
    private boolean needVerify = false;

    public SearchGroupAdapter(Context context, int resId, List<SearchGroupModel.SearchGroup.SearchChannel> list) {
        super(context, resId, list);
        this.context = context;
        dialog = Utils.createEditDiolog(context, "验证", "请输入验证信息", "发送");
        etMsg = (EditText)dialog.findViewById(R.id.etMsg);
        left = (Button)dialog.findViewById(R.id.btnLeft);
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        holder.ivPic = (ImageView)convertView.findViewById(R.id.ivPic);
        holder.tvGroupName = (TextView)convertView.findViewById(R.id.tvGroupName);
        holder.tvGroupNum = (TextView)convertView.findViewById(R.id.tvGroupNum);
        holder.tvMember = (TextView)convertView.findViewById(R.id.tvMember);
        holder.tvAlreadyAttention = (TextView)convertView.findViewById(R.id.tvAlreadyAttention);
        holder.ivAddGroup = (ImageView)convertView.findViewById(R.id.ivAddGroup);
        return holder;
    }

    @Override
    protected void initData(final SearchGroupModel.SearchGroup.SearchChannel searchChannel, PrivateViewHolder privateHolder, final int position) {
        holder = (ViewHolder)privateHolder;

        PrivateImageLoader.getInstance(searchChannel.logo, holder.ivPic, R.mipmap.empty_pic);
        holder.tvGroupName.setText(searchChannel.name);
        holder.tvGroupNum.setText(searchChannel.channel_number);
        holder.tvMember.setText(searchChannel.members_count);

        // Subscribed rows show the label and hide the add icon, so they get no listener;
        // unsubscribed rows get a fresh listener on every bind, which keeps a recycled row from
        // acting on its previous item.
        if (searchChannel.subscribed){ // 已关注
            holder.tvAlreadyAttention.setVisibility(View.VISIBLE);
            holder.ivAddGroup.setVisibility(View.GONE);
        }else {
            holder.tvAlreadyAttention.setVisibility(View.GONE);
            holder.ivAddGroup.setVisibility(View.VISIBLE);
            holder.ivAddGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 关注并刷新
                    if (searchChannel.need_verify){ // 需要验证
                        // Because the dialog is shared, replacing the listener here ties its send
                        // button to this row's position.
                        left.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 关闭对话框 关注之
                                String msg = etMsg.getText().toString();
                                // The flag is raised before the empty check and lowered again on
                                // empty input, so a blank message sends nothing and leaves the
                                // flag false.
                                needVerify = true;
                                if (StringUtils.isEmpty(msg)){
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请填写验证信息");
                                    needVerify = false;
                                    return;
                                }else {
                                    attentionGroup(position, msg);
                                    // dismiss runs right after the request is started; the
                                    // response arrives later through the callback.
                                    dialog.dismiss();
                                    return;
                                }
                            }
                        });
                        dialog.show();
                    }else{
                        // 直接关注
                        attentionGroup(position, "0");
                    }
                }
            });
        }
    }

    /***
     *
     * @param position 由于需要更改数据中的某项值，在某频道的adapter刷新数据
     * @param msg 验证信息
     */
    private void attentionGroup(final int position, String msg){
        ((BaseActivity)context).showProgressDialog();

        // The channel id is looked up by position in the data list, so position must still index
        // the same item when the request is built. Channels that need no verification are sent
        // with the message "0", and position is also passed to doPost as the request id.
        WeakHashMap<String, Object> params = new WeakHashMap<>();
        params.put("channel_id", getDataList().get(position).channel_id);
        params.put("verify_message", msg);
        OKHttpClient.doPost("https://www.circle-app.example/kuaiquan/api/app/1.0/channels/sub", params, new PrivateStringCallBack() {
            @Override
            public void onSuccess(String str, int id) {
                ((BaseActivity)context).dismissProgressDialog();

                JSONObject json = Utils.toJson(str);
                try {
                    // result_code 0 means accepted; any other code shows the server's
                    // error.message, and a missing field or an unparsable reply ends in the catch
                    // with a generic failure toast.
                    if (json.getInt("result_code") == 0){
                        if (!needVerify){
                            Utils.showAlertDialog(context, R.mipmap.ico18, "添加成功！"); // 刷新
                            // Flipping subscribed and calling notifyDataSetChanged rebinds the row
                            // so it shows the subscribed label; the static
                            // HomeFragment.needRefreshChannel flag is also set.
                            getDataList().get(position).subscribed = !getDataList().get(position).subscribed;
                            notifyDataSetChanged();
                            HomeFragment.needRefreshChannel = true;
                        }else{
                            // When a verification message was sent, the row stays unsubscribed and
                            // only the waiting notice is shown.
                            Utils.showAlertDialog(context, R.mipmap.ico19, "等待圈主验证");
                        }
                    }else{
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, json.getJSONObject("error").getString("message"));
                    }
                } catch (Exception e) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "关注失败");
                    e.printStackTrace();
                }
                // The reset runs after both the success and the failure branches of the try, so
                // the next click starts from false.
                needVerify = false;
            }

            @Override
            public void onError(Exception e, int id) {
                ((BaseActivity)context).dismissProgressDialog();
                needVerify = false;
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "关注失败");
            }
        }, position);
    }

    // 实现自定义的ViewHolder（如果项目有多项数据需要加载，可在其中加入）
    private class ViewHolder extends PrivateBaseAdapter<SearchGroupModel.SearchGroup.SearchChannel>.PrivateViewHolder{

        private ImageView ivPic; // 头像
        private TextView tvGroupName; // 群名称
        private TextView tvGroupNum; // 群号
        private TextView tvMember; // 群成员
        private TextView tvAlreadyAttention; // 已待验证（已关注）
        private ImageView ivAddGroup; // 添加群
    }

}
