/*
 * Shows a grid of home channels that collapses to at most four cells until expanded, highlights
 * the selected channel's name, and draws a gray mask on one cell. A channel's icon comes from its
 * logo URL, or from a local resource when the logo is empty. Neither the expand nor the select
 * setter notifies the view, so the caller has to notify the adapter after changing either.
 */
package com.lz.keji.kq.support.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.util.List;

public class HomeChannelAdapter extends PrivateBaseAdapter<Channel> {
    private ViewHolder holder;
    private boolean showAll = false;
    /**
     * The position of the highlighted channel; it starts at 0, so the first cell is highlighted
     * until setSelChannel is called.
     */
    private int sel = 0;

    /**
     * The list parameter is a raw List, so nothing checks that it holds only Channel items.
     */
    public HomeChannelAdapter(Context context, int layoutResID, List data) {
        super(context, layoutResID, data);
    }

    public void setSelChannel(int sel) {
        this.sel = sel;
    }

    public void setShowStatus(boolean show) {
        this.showAll = show;
    }

    public boolean getShowStatus() {
        return showAll;
    }

    @Override
    public int getCount() {
        // When collapsed the count is capped at 4. For example, 7 channels give 4 cells collapsed
        // and 7 expanded, and 2 channels give 2 either way.
        return showAll ? getDataList().size() : (getDataList().size() > 4 ? 4 : getDataList().size());
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
        holder.ivZZGray = (ImageView) convertView.findViewById(R.id.ivZZGray);
        holder.tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
        return holder;
    }

    @Override
    protected void initData(final Channel channel, PrivateViewHolder privateViewHolder, int position) {
        holder = (ViewHolder) privateViewHolder;
        if (StringUtils.isEmpty(channel.getLogo())) {
            // Channels without a logo URL fall back to their own drawable resource id.
            holder.ivPic.setImageResource(channel.getPicResId());
        } else {
            PrivateImageLoader.getInstance(channel.getLogo(),holder.ivPic, R.mipmap.default_group);
        }
        holder.tvChannelName.setText(channel.getName());
        if (sel == position) {
            holder.tvChannelName.setTextColor(ResLoader.getColor(R.color.A2));
        } else {
            holder.tvChannelName.setTextColor(ResLoader.getColor(R.color.text_black));
        }
        try {
            // the gray mask is shown on the last visible item of the collapsed row
            if (position == 3 || (getDataList().size() > 4 ? false : position == getDataList().size() - 1)) {
                holder.ivZZGray.setVisibility(View.VISIBLE);
            } else {
                holder.ivZZGray.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ViewHolder extends PrivateViewHolder {
        private ImageView ivPic;
        private ImageView ivZZGray;
        private TextView tvChannelName;
    }
}
