/*
 * Shows the replies to one comment as name and content rows, collapsed to at most three rows
 * unless show-all is set. getCount replaces the base count, so the base changePos offset plays no
 * part here. getHolder looks up the two text views once per inflated row, and initData fills them
 * for each bound reply.
 */
package com.lz.keji.kq.support.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.ArticleCommentModel;

import java.util.List;

public class ReplayAdapter extends PrivateBaseAdapter<ArticleCommentModel.ArticleCommentResult.ArticleComment.CommentReply> {

    private boolean isShowAll = false; // 是否显示全部评论

    private ViewHolder holder;

    public ReplayAdapter(Context context, int resId, List<ArticleCommentModel.ArticleCommentResult.ArticleComment.CommentReply> list) {
        super(context, resId, list);
    }

    public boolean isShowAll() {
        return isShowAll;
    }

    public void setShowAll(boolean showAll) {
        // Only stores the flag; the visible row count changes once the list view asks getCount
        // again, such as after notifyDataSetChanged.
        isShowAll = showAll;
    }

    @Override
    public int getCount() {
        // Collapsed example: 5 replies give 3 rows and 2 replies give 2; with show-all set, 5
        // replies give 5 rows.
        return isShowAll ? getDataList().size() : (getDataList().size() < 4 ? getDataList().size() : 3);
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        holder = new ViewHolder();
        holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
        holder.tvComment = (TextView)convertView.findViewById(R.id.tvComment);
        return holder;
    }

    @Override
    protected void initData(ArticleCommentModel.ArticleCommentResult.ArticleComment.CommentReply commentReply, PrivateViewHolder privateViewHolder, int position) {
        holder = (ViewHolder)privateViewHolder;

        holder.tvName.setText(commentReply.author_name);
        holder.tvComment.setText(commentReply.content);
    }

    // 实现自定义的ViewHolder（如果项目有多项数据需要加载，可在其中加入）
    private class ViewHolder extends PrivateBaseAdapter<ArticleCommentModel.ArticleCommentResult.ArticleComment.CommentReply>.PrivateViewHolder {

        private TextView tvName;
        private TextView tvComment;

    }

}
