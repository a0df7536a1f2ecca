/*
 * Lists group members with avatar, name and join date, and gives a delete control on every row
 * except the logged-in user's own row, which shows an author label. Confirming a delete does not
 * change this adapter's data; it passes the row position to MyGroupActivity, which handles the
 * removal. The context therefore has to be a MyGroupActivity.
 */
package com.lz.keji.kq.support.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.GroupMemberModel;
import com.lz.keji.kq.support.ui.activity.MyGroupActivity;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.Utils;
import com.meg7.widget.CircleImageView;

import java.util.List;

public class GroupMemberAdapter extends PrivateBaseAdapter<GroupMemberModel.GroupMemberResult.GroupMember> {
    private ViewHolder holder;
    private Context context;

    public GroupMemberAdapter(Context context, int layoutResID, List<GroupMemberModel.GroupMemberResult.GroupMember> data) {
        super(context, layoutResID, data);
        this.context = context;
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        holder.civAvatar = (CircleImageView) convertView.findViewById(R.id.civAvatar);
        holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
        holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
        holder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
        holder.llDel = (LinearLayout) convertView.findViewById(R.id.llDel);
        return holder;
    }

    @Override
    protected void initData(final GroupMemberModel.GroupMemberResult.GroupMember groupMember, PrivateViewHolder privateViewHolder, final int position) {
        holder = (ViewHolder) privateViewHolder;
        PrivateImageLoader.getInstance(groupMember.avatar, holder.civAvatar, R.mipmap.ic_avatar);
        holder.tvName.setText(groupMember.name);
        holder.tvDate.setText(groupMember.join_date);

        // Comparing with the stored account id marks the user's own row. Both views are set in
        // each branch because recycled rows may have shown the opposite state.
        if (groupMember.user_id.equals(PrefController.getAccount().user_id)) {
            holder.llDel.setVisibility(View.GONE);
            holder.tvAuthor.setVisibility(View.VISIBLE);
        } else {
            holder.llDel.setVisibility(View.VISIBLE);
            holder.tvAuthor.setVisibility(View.GONE);
            // The listener is set only in this branch. The own-user row hides llDel, so any stale
            // listener left on it cannot be reached.
            holder.llDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new confirmation dialog is built for each tap, so no dialog state is
                    // shared between rows.
                    final Dialog delDialog = Utils.createTwoBtnDiolog(context, "确认", "是否确认删除该成员");
                    delDialog.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MyGroupActivity) context).delGroupMember(position);
                            delDialog.dismiss();
                        }
                    });
                    delDialog.show();
                }
            });
        }
    }

    private class ViewHolder extends PrivateViewHolder {
        private CircleImageView civAvatar;

        private TextView tvName;

        private TextView tvDate;

        private LinearLayout llDel;

        private TextView tvAuthor;
    }
}
