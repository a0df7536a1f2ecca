/*
 * Shows a channel picker in which each row displays only the channel's name from its Channel
 * object.
 */
package com.lz.keji.kq.support.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.util.List;

public class ChooseAdapter extends PrivateBaseAdapter<Channel> {
    private ViewHolder holder;

    public ChooseAdapter(Context context, int layoutResID, List<Channel> data) {
        super(context, layoutResID, data);
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        // There is one child view per row, so the holder caches just the name text view.
        holder.tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
        return holder;
    }

    @Override
    protected void initData(Channel channel, PrivateViewHolder privateViewHolder, int position) {
        holder = (ViewHolder) privateViewHolder;
        // The name is set on every bind, so recycled rows never keep an old channel's label.
        holder.tvChannelName.setText(channel.getName());
    }

    private class ViewHolder extends PrivateViewHolder {
        private TextView tvChannelName;
    }
}
