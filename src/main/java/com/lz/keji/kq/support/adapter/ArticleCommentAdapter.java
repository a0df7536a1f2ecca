/*
 * Renders each article comment as a row with the author's avatar and name, the text, an optional
 * picture and a nested list of replies, and links delete, report and reply actions to HTTP posts.
 * Those three actions use three dialogs that the constructor builds once and all rows share. Each
 * tap binds the dialog's confirm button to the tapped comment again. Each request shows the host
 * activity's progress dialog, hides it in both callbacks, and then reads result_code. A successful
 * delete edits the list in place, while a successful reply asks ArticleDetailActivity to reload
 * its comments.
 */
package com.lz.keji.kq.support.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.model.ArticleCommentModel;
import com.lz.keji.kq.support.ui.activity.ArticleDetailActivity;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.ui.activity.PicturePreviewActivity;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.roundimg.RoundedImageView;
import com.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class ArticleCommentAdapter extends PrivateBaseAdapter<ArticleCommentModel.ArticleCommentResult.ArticleComment> {
    /**
     * Holds the last holder built or bound; each getHolder and initData call reassigns it, and the
     * click listeners never read it, using the captured comment and position instead.
     */
    private ViewHolder holder;
    /**
     * When true, every row shows the delete icon; when false, only rows written by the logged-in
     * account show it.
     */
    private boolean delAble = false;
    private Context context;
    /**
     * These three dialogs are shared by every row, so each click handler binds the confirm button
     * again before calling show.
     */
    private Dialog delDialog, jbDialog, replayDialog;


    /**
     * The context is cast to BaseActivity for progress dialogs and, after a reply, to
     * ArticleDetailActivity, so it must be such an activity or the cast throws ClassCastException.
     */
    public ArticleCommentAdapter(Context context, int layoutResID, List<ArticleCommentModel.ArticleCommentResult.ArticleComment> data) {
        super(context, layoutResID, data);
        this.context = context;
        delDialog = Utils.createTwoBtnDiolog(context, "确认", "是否确认删除该评论？");
        jbDialog = Utils.createTwoBtnDiolog(context, "确认", "是否确认举报该评论？");
        replayDialog = Utils.createReplayDialog(context);
    }

    /**
     * This only sets the flag and does not notify, so rows already on screen keep their icon state
     * until the adapter is notified or the rows are bound again.
     */
    public void setDelAble(boolean delAble) {
        this.delAble = delAble;
    }

    @Override
    protected PrivateViewHolder getHolder(View convertView) {
        // Looks up each child view once for a row layout so that initData can fill them without
        // searching again.
        holder = new ViewHolder();
        holder.civAvatar = (CircleImageView) convertView.findViewById(R.id.civAvatar);
        holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
        holder.ivDel = (ImageView) convertView.findViewById(R.id.ivDel);
        holder.llReply = (LinearLayout) convertView.findViewById(R.id.llReply);
        holder.ivJb = (ImageView) convertView.findViewById(R.id.ivJb);
        holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
        holder.rivPic = (RoundedImageView) convertView.findViewById(R.id.rivPic);
        holder.llReplay = (LinearLayout) convertView.findViewById(R.id.llReplay);
        holder.lvComment = (ListView) convertView.findViewById(R.id.lvComment);
        return holder;
    }

    @Override
    protected void initData(final ArticleCommentModel.ArticleCommentResult.ArticleComment articleComment, PrivateViewHolder privateViewHolder, final int position) {
        holder = (ViewHolder) privateViewHolder;
        PrivateImageLoader.getInstance(articleComment.author.avatar, holder.civAvatar, R.mipmap.ic_avatar);
        holder.tvName.setText(articleComment.author.name);

        // The author id is compared with the stored account id, so a comment by the current user
        // can be deleted even when delAble is false.
        if (delAble || articleComment.author.user_id.equals(PrefController.getAccount().user_id)) {
            holder.ivDel.setVisibility(View.VISIBLE);
            holder.ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is replaced on every tap, so confirming deletes the comment
                    // whose icon was tapped last and not one bound earlier.
                    delDialog.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity) context).showProgressDialog();
                            delDialog.dismiss();
                            WeakHashMap<String, Object> params = new WeakHashMap<String, Object>();
                            params.put("comment_id", articleComment.comment_id);
                            // The row position is passed along and comes back as the flag argument
                            // of the callbacks, which ignore it here.
                            OKHttpClient.doPost("https://www.api.example/kuaiquan/api/app/1.0/articles/comments/delete", params, new PrivateStringCallBack() {
                                @Override
                                public void onSuccess(String json, int flag) {
                                    ((BaseActivity) context).dismissProgressDialog();
                                    JSONObject root = Utils.toJson(json);
                                    try {
                                        // A result_code of 0 means success; any other value shows
                                        // the server's error.message. A missing key throws and is
                                        // caught below, which shows the generic failure toast.
                                        if (root.getInt("result_code") == 0) {
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "评论已删除");
                                            // The comment is removed locally, found by itself
                                            // rather than by its bound position, instead of
                                            // reloading the list.
                                            getDataList().remove(articleComment);
                                            notifyDataSetChanged();
                                        } else {
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, root.getJSONObject("error").getString("message"));
                                        }
                                    } catch (Exception ex) {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "删除失败");
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Exception e, int flag) {
                                    ((BaseActivity) context).dismissProgressDialog();
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "评论删除失败");
                                }
                            },position);
                        }
                    });
                    delDialog.show();
                }
            });
        } else {
            // Recycled rows may have shown the icon for an earlier comment, so it is hidden
            // explicitly here.
            holder.ivDel.setVisibility(View.GONE);
        }

        // Every row shows the report icon, whoever wrote the comment.
        holder.ivJb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //举报
                jbDialog.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jbDialog.dismiss();
                        ((BaseActivity) context).showProgressDialog();
                        WeakHashMap<String, Object> params = new WeakHashMap<String, Object>();
                        params.put("comment_id", articleComment.comment_id);
                        // A report only shows a toast and leaves the list unchanged, whatever the
                        // outcome.
                        OKHttpClient.doPost("https://www.api.example/kuaiquan/api/app/1.0/articles/comments/spam-report", params, new PrivateStringCallBack() {
                            @Override
                            public void onSuccess(String json, int flag) {
                                ((BaseActivity) context).dismissProgressDialog();
                                JSONObject root = Utils.toJson(json);
                                try {
                                    if (root.getInt("result_code") == 0) {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "举报成功！");
                                    } else {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, root.getJSONObject("error").getString("message"));
                                    }
                                } catch (Exception ex) {
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "举报失败，请重试");
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Exception e, int flag) {
                                ((BaseActivity) context).dismissProgressDialog();
                                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "举报失败，请重试");
                            }
                        },position);
                    }
                });
                jbDialog.show();
            }
        });

        holder.tvContent.setText(articleComment.content);
        // The picture is hidden when file_url is empty or exactly equals the fixed uploads address
        // shown.
        if (StringUtils.isEmpty(articleComment.file_url) || articleComment.file_url.equals("https://www.files.example/kuaiquan/uploads")) {
            holder.rivPic.setVisibility(View.GONE);
        } else {
            holder.rivPic.setVisibility(View.VISIBLE);
            int width = 0;
            int height = 0;
            // The size type chooses the box's aspect ratio: "0" and any unknown value give a wide
            // 4:3 box, "1" a narrower square, and "2" a narrower 3:4 box.
            switch (articleComment.image_size_type) {
                case "0":
                    // Width is 63% of element 0 of Utils.getDensity. If that element is 1080, the
                    // width is 680 (from 680.4) and the height is 680*3/4 = 510.
                    width = (int) ((63f * Utils.getDensity(context)[0]) / 100f);
                    height = width * 3 / 4;
                    break;
                case "1":
                    width = (int) ((23f * Utils.getDensity(context)[0]) / 50f);
                    height = width;
                    break;
                case "2":
                    // Width is 23/50, or 46%, of the same value. For 1080 that gives 496, and the
                    // height is 496*4/3 = 661 with integer division.
                    width = (int) ((23f * Utils.getDensity(context)[0]) / 50f);
                    height = width * 4 / 3;
                    break;
                default:
                    width = (int) ((63f * Utils.getDensity(context)[0]) / 100f);
                    height = width * 3 / 4;
                    break;
            }
            // The layout params are changed in place before the image loads, so the view keeps the
            // computed box whatever size the bitmap has.
            holder.rivPic.getLayoutParams().width = width;
            holder.rivPic.getLayoutParams().height = height;
            PrivateImageLoader.getInstance(articleComment.file_url, holder.rivPic, R.mipmap.empty_pic);

            holder.rivPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The preview opens a list holding just this one picture, starting at
                        // index 0.
                        Intent intent = new Intent(context, PicturePreviewActivity.class);
                        intent.putExtra("image_index", 0);
                        ArrayList<String> pic = new ArrayList<>();
                        pic.add(articleComment.file_url);
                        intent.putExtra("image_urls", pic);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        holder.llReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the delete dialog, the send button is bound again on each tap, so the
                // reply goes to the comment tapped last.
                replayDialog.findViewById(R.id.btnRelease).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText etComm = (EditText) replayDialog.findViewById(R.id.etComment);
                        String comm = etComm.getText().toString();
                        if (StringUtils.isEmpty(comm)) {
                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入回复内容");
                        } else {
                            // The input is cleared before the request is sent, so the typed text
                            // is not kept if the request fails.
                            etComm.setText(null);
                            ((BaseActivity) context).showProgressDialog();
                            WeakHashMap<String, Object> params = new WeakHashMap<String, Object>();
                            params.put("comment_id", articleComment.comment_id);
                            params.put("content", comm);
                            OKHttpClient.doPost("https://www.api.example/kuaiquan/api/app/1.0/articles/comments/replies/save", params, new PrivateStringCallBack() {
                                @Override
                                public void onSuccess(String json, int flag) {
                                    ((BaseActivity) context).dismissProgressDialog();
                                    try {
                                        JSONObject root = Utils.toJson(json);
                                        if (root.getInt("result_code") == 0) {
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "回复成功");
                                            ((ArticleDetailActivity) context).refreshComments();
                                        } else {
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, Utils.toJson(json).getString("message"));
                                        }
                                    } catch (Exception e) {
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "回复失败");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Exception e, int flag) {
                                    ((BaseActivity) context).dismissProgressDialog();
                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "回复失败");
                                }
                            },position);
                            // The dialog closes right after the request is queued, without waiting
                            // for the response.
                            replayDialog.dismiss();
                        }
                    }
                });
                replayDialog.show();
            }
        });

        // Rows are recycled, so the reply area must be hidden explicitly when there are no
        // replies.
        if (articleComment.replies == null || articleComment.replies.size() == 0) {
            holder.llReplay.setVisibility(View.GONE);
        } else {
            holder.llReplay.setVisibility(View.VISIBLE);
            // A new reply adapter is made on every bind, so the expand state of the previous one
            // is not carried into this row.
            final ReplayAdapter adapter = new ReplayAdapter(context, R.layout.item_comments, articleComment.replies);
            System.out.println("foot Count ===>> " + holder.lvComment.getFooterViewsCount());
            final TextView tvShowMore;
            // the footer is added once per list view and kept in its tag for reuse
            if (holder.lvComment.getTag() == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.footer_show_more, null);
                tvShowMore = (TextView) view.findViewById(R.id.tvShowMore);
                // Adding the footer a second time to a recycled list view would stack duplicate
                // footers, so the tag check above guards this.
                holder.lvComment.addFooterView(view);
                holder.lvComment.setTag(view);
            } else {
                tvShowMore = (TextView) ((View) holder.lvComment.getTag()).findViewById(R.id.tvShowMore);
            }

            // The "show all" footer is visible only when there are at least 4 replies; with 3 or
            // fewer it stays hidden.
            if (articleComment.replies.size() < 4) {
                tvShowMore.setVisibility(View.GONE);
            } else {
                tvShowMore.setVisibility(View.VISIBLE);
            }
            // The label is reset on each bind to match the new reply adapter.
            tvShowMore.setText("查看全部回复...");

            tvShowMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click flips the reply adapter's state and swaps the label to match, so
                    // repeated clicks alternate between expanded and collapsed.
                    boolean showAll = !adapter.isShowAll();
                    adapter.setShowAll(showAll);
                    adapter.notifyDataSetChanged();
                    if (showAll) {
                        tvShowMore.setText("点击收起");
                    } else {
                        tvShowMore.setText("查看全部回复...");
                    }
                }
            });
            // The adapter is set after the footer is added, so the footer shows together with the
            // replies.
            holder.lvComment.setAdapter(adapter);
        }
    }

    private class ViewHolder extends PrivateViewHolder {
        private CircleImageView civAvatar;

        private TextView tvName;

        private ImageView ivDel;

        private LinearLayout llReply;

        private ImageView ivJb;

        private TextView tvContent;

        private RoundedImageView rivPic;

        private ListView lvComment;

        private LinearLayout llReplay;
    }
}
