/*
 * Lists channel join applications and lets the user approve or deny pending ones. Each row
 * compares the sender with the logged-in account. Applications the user sent, and any that are not
 * pending, show a status label; pending ones from others show agree and refuse buttons. Two
 * confirm dialogs are built once in the constructor and shared by all rows, and each button click
 * rebinds that dialog's confirm button to its row before showing it. On a successful reply the
 * callback sets the row's status in the data list and calls notifyDataSetChanged, which rebinds
 * the row with its status label.
 */
package com.lz.keji.kq.support.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.model.VerifyMsgModel;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.meg7.widget.CircleImageView;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class VerifyMsgAdapter extends PrivateBaseAdapter<VerifyMsgModel.VerifyResult.VerifyApplication> {

    /**
     * Holds the last holder created or bound; initData reassigns it from its argument before any
     * use.
     */
    private ViewHolder holder;

    /**
     * Both dialogs are shared by all rows; the listener on each dialog's btnLeft is replaced on
     * every click, so confirming acts on the row clicked last.
     */
    private Dialog agree;
    private Dialog refuse;

    public VerifyMsgAdapter(Context context, int resId, List<VerifyMsgModel.VerifyResult.VerifyApplication> list) {
        super(context, resId, list);
        agree = Utils.createTwoBtnDiolog(context, "确认", "是否允许加入圈子？");
        refuse = Utils.createTwoBtnDiolog(context, "确认", "是否拒绝加入圈子？");
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        holder.civAvatar = (CircleImageView)convertView.findViewById(R.id.civAvatar);
        holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
        holder.tvSenderName = (TextView)convertView.findViewById(R.id.tvSenderName);
        holder.tvMsg = (TextView)convertView.findViewById(R.id.tvMsg);
        holder.tvAgree = (TextView)convertView.findViewById(R.id.tvAgree);
        holder.tvRefuse = (TextView)convertView.findViewById(R.id.tvRefuse);
        holder.tvStatus = (TextView)convertView.findViewById(R.id.tvStatus);
        return holder;
    }

    @Override
    protected void initData(final VerifyMsgModel.VerifyResult.VerifyApplication verifyApplication, PrivateViewHolder privateViewHolder, final int position) {
        holder = (ViewHolder)privateViewHolder;

        // sender_id must be non-null, since equals is called on it; when the current user sent the
        // application, the account's own avatar is shown instead of the application's.
        boolean isMine = verifyApplication.sender_id.equals(PrefController.getAccount().user_id);
        PrivateImageLoader.getInstance(!isMine ? verifyApplication.avatar : PrefController.getAccount().avatar, holder.civAvatar, R.mipmap.ic_avatar);
        holder.tvName.setText(verifyApplication.channel_name); // 圈子名称
        holder.tvSenderName.setText(verifyApplication.sender_name); // 申请人名称
        holder.tvMsg.setText(verifyApplication.content); // 验证信息

        // status "0" means pending, "1" approved, and any other value denied. Example: status "1"
        // from another user shows "已通过" with both buttons hidden, while status "0" sent by the
        // current user shows "待处理" with no buttons.
        if (!verifyApplication.status.equals("0") || isMine){ // 已处理或自己发出的申请
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvRefuse.setVisibility(View.GONE);
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(verifyApplication.status.equals("0") ? "待处理" : (verifyApplication.status.equals("1") ? "已通过" : "已拒绝"));
        }else{ // 待处理
            // Buttons are shown and their listeners set again on every bind, so a recycled row
            // never keeps the callbacks of a former item.
            holder.tvAgree.setVisibility(View.VISIBLE);
            holder.tvRefuse.setVisibility(View.VISIBLE);
            holder.tvStatus.setVisibility(View.GONE);

            holder.tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 弹出对话框
                    agree.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 取消对话框 再接口处理
                            agree.dismiss();

                            // The application id is taken from this row's item when the listener
                            // is made, while the later status update indexes the data list by
                            // position.
                            WeakHashMap<String, Object> params = new WeakHashMap<>();
                            params.put("application_id", verifyApplication.application_id);
                            OKHttpClient.doPost("https://www.circle-app.example/kuaiquan/api/app/1.0/channel-verify-applications/approve", params, new PrivateStringCallBack() {
                                @Override
                                public void onSuccess(String str, int id) {
                                    JSONObject json = Utils.toJson(str);
                                    try {
                                        // result_code 0 means success; other codes show the
                                        // server's error.message, and a missing field or an
                                        // unparsable reply falls to the catch with a retry toast.
                                        if (json.getInt("result_code") == 0){
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已同意");
                                            // Setting status to "1" and refreshing replaces this
                                            // row's buttons with the approved label at the next
                                            // bind; position must still index the same item, which
                                            // holds while the base changePos stays 0.
                                            getDataList().get(position).status = "1";
                                            notifyDataSetChanged();
                                        }else{
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, json.getJSONObject("error").getString("message"));
                                        }
                                    } catch (Exception e) {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "验证失败，请重试");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Exception e, int id) {
                                    // A failed request only shows a toast; the item keeps status
                                    // "0", so the buttons stay and the user can try again.
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "验证失败，请重试");
                                }
                            }, position);

                        }
                    });
                    agree.show();
                }
            });

            holder.tvRefuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 弹出对话框
                    refuse.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 取消对话框 再接口处理
                            refuse.dismiss();

                            WeakHashMap<String, Object> params = new WeakHashMap<>();
                            params.put("application_id", verifyApplication.application_id);
                            OKHttpClient.doPost("https://www.circle-app.example/kuaiquan/api/app/1.0/channel-verify-applications/deny", params, new PrivateStringCallBack() {
                                @Override
                                public void onSuccess(String str, int id) {
                                    JSONObject json = Utils.toJson(str);
                                    try {
                                        if (json.getInt("result_code") == 0){
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已拒绝");
                                            // Status "2" is shown as denied, since any value other
                                            // than "0" or "1" maps to that label.
                                            getDataList().get(position).status = "2";
                                            notifyDataSetChanged();
                                        }else{
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, json.getJSONObject("error").getString("message"));
                                        }
                                    } catch (Exception e) {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "拒绝失败，请重试");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Exception e, int id) {
                                    // As with approve, a failed request leaves the status
                                    // unchanged, so the row can be tried again.
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "拒绝失败，请重试");
                                }
                            }, position);
                        }
                    });
                    refuse.show();
                }
            });
        }

    }

    // 实现自定义的ViewHolder（如果项目有多项数据需要加载，可在其中加入）
    private class ViewHolder extends PrivateBaseAdapter<VerifyMsgModel.VerifyResult.VerifyApplication>.PrivateViewHolder {

        private CircleImageView civAvatar;
        private TextView tvName;
        private TextView tvSenderName;
        private TextView tvMsg;
        private TextView tvAgree;
        private TextView tvRefuse;
        private TextView tvStatus;
    }

}
