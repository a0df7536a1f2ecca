/*
 * Binds each topic in the home list to a row view by overriding the two hooks of
 * PrivateBaseAdapter: getHolder finds the row's child views, and initData fills them from one
 * ArticleInfo. The channel passed to setChannelId decides whether each row shows its circle name,
 * so a caller that switches channels sets it before the list is redrawn. Picture thumbnails go to
 * a nine-grid layout, and the avatar is loaded through PrivateImageLoader with a default avatar
 * image.
 */
package com.lz.keji.kq.support.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.widget.ninegridview.NineGridShowLayout;
import com.meg7.widget.CircleImageView;

import java.util.List;

/**
 * 首页话题列表：作者头像和名字、所属圈子（汇总频道时显示）、内容、图片九宫格、时间、赞和评论数
 */
public class ArticleAdapter extends PrivateBaseAdapter<ArticleListModel.ArticleListResult.ArticleInfo> {
    /**
     * Holds the last holder created or bound; both hooks assign it before they use it, so it
     * carries nothing from one row to the next.
     */
    private ViewHolder holder;
    /**
     * 当前频道；"0"（关注的汇总）和"-1"（我的圈子汇总）混合了多个圈子的话题，这时每条显示圈子名称
     */
    private String channelId = "0";

    public ArticleAdapter(Context context, int layoutResID, List<ArticleListModel.ArticleListResult.ArticleInfo> data) {
        super(context, layoutResID, data);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        holder.civAvatar = (CircleImageView) convertView.findViewById(R.id.civAvatar);
        holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
        holder.tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
        holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
        holder.ngsPic = (NineGridShowLayout) convertView.findViewById(R.id.ngsPic);
        holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
        holder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);
        holder.tvComments = (TextView) convertView.findViewById(R.id.tvComments);
        return holder;
    }

    @Override
    protected void initData(ArticleListModel.ArticleListResult.ArticleInfo articleInfo, PrivateViewHolder privateViewHolder, int position) {
        holder = (ViewHolder) privateViewHolder;
        PrivateImageLoader.getInstance(articleInfo.author_avatar, holder.civAvatar, R.mipmap.ic_avatar);
        holder.tvName.setText(articleInfo.author_name);
        // Example: channelId "-1" shows each row's channel_name, and channelId "7" hides the view.
        // The else branch sets GONE again every time, so that a view made visible for a mixed feed
        // does not stay visible once the channel changes.
        if ("0".equals(channelId) || "-1".equals(channelId)) {
            holder.tvChannelName.setVisibility(View.VISIBLE);
            holder.tvChannelName.setText(articleInfo.channel_name);
        } else {
            holder.tvChannelName.setVisibility(View.GONE);
        }
        holder.tvContent.setText(articleInfo.content);
        // A null file list and an empty one both hide the grid; otherwise only the "thumb" entry
        // of the map from getImgUrls is passed to it.
        if (articleInfo.files == null || articleInfo.files.size() == 0) {
            holder.ngsPic.setVisibility(View.GONE);
        } else {
            holder.ngsPic.setVisibility(View.VISIBLE);
            holder.ngsPic.setUrlList(articleInfo.getImgUrls().get("thumb"));
        }
        holder.tvTime.setText(articleInfo.post_time);
        // The counts are joined as they are: votes_count 3 gives "赞 3", and comments_count 0 gives
        // "评论 0".
        holder.tvLike.setText("赞 " + articleInfo.votes_count);
        holder.tvComments.setText("评论 " + articleInfo.comments_count);
    }

    private class ViewHolder extends PrivateViewHolder {
        private CircleImageView civAvatar;

        private TextView tvName;

        private TextView tvChannelName;

        private TextView tvContent;

        private NineGridShowLayout ngsPic;

        private TextView tvTime;

        private TextView tvLike;

        private TextView tvComments;
    }
}
