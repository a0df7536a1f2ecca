/*
 * Shows the user's own articles as rows of content text, channel name and posted time. Each field
 * is set as received, with no formatting or fallback.
 */
package com.lz.keji.kq.support.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.MyArticleListModel;

import java.util.List;

public class MyArticleListAdapter extends PrivateBaseAdapter<MyArticleListModel.MyArticleListResult.MyArticleInfo> {
    private ViewHolder holder;

    public MyArticleListAdapter(Context context, int layoutResID, List<MyArticleListModel.MyArticleListResult.MyArticleInfo> data) {
        super(context, layoutResID, data);
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        // Looks up the three text views once for each row view, so binding does not search again.
        holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
        holder.tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
        holder.tvPastTime = (TextView) convertView.findViewById(R.id.tvPastTime);
        return holder;
    }

    @Override
    protected void initData(MyArticleListModel.MyArticleListResult.MyArticleInfo myArticleInfo, PrivateViewHolder privateViewHolder, int position) {
        holder = (ViewHolder) privateViewHolder;
        holder.tvContent.setText(myArticleInfo.content);
        holder.tvChannelName.setText(myArticleInfo.channel_name);
        // posted_time is shown as the raw string from the model, without parsing or converting the
        // time.
        holder.tvPastTime.setText(myArticleInfo.posted_time);
    }

    private class ViewHolder extends PrivateViewHolder {
        private TextView tvContent;

        private TextView tvChannelName;

        private TextView tvPastTime;
    }
}
