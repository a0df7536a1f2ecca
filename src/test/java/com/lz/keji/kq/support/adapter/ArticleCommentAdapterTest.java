/*
 * Tests the comment rows of the topic detail list: replying through a row's dialog, reporting and
 * deleting behind confirm dialogs, who sees a row's delete icon, and folding more than three
 * replies behind a show-more toggle. Each test builds users, a group, a topic and comments
 * directly on the backend with ArticleDetailActivityTest's helpers. It then opens the detail
 * screen as the account stored last and checks both the shown rows and what the server keeps.
 */
package com.lz.keji.kq.support.adapter;

import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.api;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.comment;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.group;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.open;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.post;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.row;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.serverComments;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel.UserResult;
import com.lz.keji.kq.support.ui.activity.ArticleDetailActivity;
import com.lz.keji.kq.support.utils.PrefController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class ArticleCommentAdapterTest extends AppTestCase {

    /**
     * Clicks the view with that id inside the row and answers the dialog it is expected to open at
     * once, failing if that dialog is not showing.
     */
    private static Dialog tap(View row, int id) {
        row.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void repliesToACommentAndAnEmptyReplyToasts() throws Exception {
        UserResult author = logIn();
        // Each logIn stores its account as the app's, so the screen runs as reader, the last one.
        UserResult reader = logIn();
        String article = post(author, group(author, reader), "话题", 0);
        String comment = comment(author, article, "求回复");
        ArticleDetailActivity detail = open(article, false);
        waitForRow(detail, "求回复", true);

        Dialog reply = tap(row(detail, "求回复"), R.id.llReply);
        reply.findViewById(R.id.btnRelease).performClick();
        // An empty reply is refused with a toast while the dialog stays open for typing.
        waitForToast("请输入回复内容");
        assertTrue(reply.isShowing());
        ((EditText) reply.findViewById(R.id.etComment)).setText("我来回复");
        reply.findViewById(R.id.btnRelease).performClick();
        // A non-empty reply closes the dialog on the click itself, before the server has answered.
        assertFalse(reply.isShowing());
        waitForToast("回复成功");
        waitForRow(detail, "我来回复", true);
        // The reply's row also shows the comment it answers and the replier's nickname, here
        // reader's.
        assertTrue(texts(row(detail, "我来回复")).containsAll(Arrays.asList("求回复", reader.nickname)));
        JsonArray replies = serverComments(author, article).get(0).getAsJsonObject().getAsJsonArray("replies");
        assertEquals("我来回复", replies.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(comment, serverComments(author, article).get(0).getAsJsonObject().get("comment_id").getAsString());
    }

    @Test
    public void deletesOwnCommentAndReportsAnotherAfterConfirming() throws Exception {
        UserResult owner = logIn();
        UserResult writer = logIn();
        // reader is logged in last and runs the screen; owner owns the group and writer wrote the
        // topic and the first comment.
        UserResult reader = logIn();
        String article = post(writer, group(owner, writer, reader), "话题", 0);
        comment(writer, article, "作者的评论");
        comment(reader, article, "我的评论");
        ArticleDetailActivity detail = open(article, false);
        waitForRow(detail, "我的评论", true);
        // reader is neither the topic's writer nor the owner, so another user's comment shows no
        // delete icon.
        assertEquals(View.GONE, row(detail, "作者的评论").findViewById(R.id.ivDel).getVisibility());

        Dialog report = tap(row(detail, "作者的评论"), R.id.ivJb);
        assertTrue(texts(report.getWindow().getDecorView()).contains("是否确认举报该评论？"));
        // btnLeft is the confirming button of these dialogs.
        report.findViewById(R.id.btnLeft).performClick();
        waitForToast("举报成功！");

        Dialog delete = tap(row(detail, "我的评论"), R.id.ivDel);
        assertTrue(texts(delete.getWindow().getDecorView()).contains("是否确认删除该评论？"));
        delete.findViewById(R.id.btnLeft).performClick();
        waitForToast("评论已删除");
        waitForRow(detail, "我的评论", false);
        // Only writer's comment is left on the server after reader deleted their own.
        assertEquals(1, serverComments(owner, article).size());
    }

    @Test
    public void theOwnerAndTheAuthorMayDeleteAnyCommentAReaderOfTheOwnersTopicMayNot() throws Exception {
        UserResult owner = logIn();
        UserResult writer = logIn();
        UserResult reader = logIn();
        String channel = group(owner, writer, reader);
        String byWriter = post(writer, channel, "作者的话题", 0);
        comment(reader, byWriter, "读者的评论");
        String byOwner = post(owner, channel, "圈主的话题", 0);
        comment(writer, byOwner, "作者的评论");

        // Columns: the viewer, the topic opened, the isOwnner flag, the comment looked at and the
        // delete icon's expected visibility. The owner, opening with the flag, and the topic's
        // writer both see it; a reader on the owner's topic does not.
        List<Object[]> cases = Arrays.asList(new Object[]{owner, byWriter, true, "读者的评论", View.VISIBLE},
                new Object[]{writer, byWriter, false, "读者的评论", View.VISIBLE},
                new Object[]{reader, byOwner, false, "作者的评论", View.GONE});
        for (Object[] viewer : cases) {
            // Switches the stored account before each open, so every screen runs as that case's
            // viewer.
            PrefController.storageAccount((UserResult) viewer[0]);
            ArticleDetailActivity detail = open((String) viewer[1], (Boolean) viewer[2]);
            waitForRow(detail, (String) viewer[3], true);
            assertEquals(viewer[4], row(detail, (String) viewer[3]).findViewById(R.id.ivDel).getVisibility());
        }
    }

    @Test
    public void showsThreeRepliesThenAllThenCollapses() throws Exception {
        UserResult author = logIn();
        String article = post(author, group(author), "话题", 0);
        String comment = comment(author, article, "热门评论");
        for (int i = 1; i <= 5; i++) {
            // Five replies to one comment and, below, exactly three to another, to test both sides
            // of the three-reply limit.
            api(author, "articles/comments/replies/save", "comment_id", comment, "content", "回复" + i);
        }
        String few = comment(author, article, "三条回复");
        for (int i = 1; i <= 3; i++) {
            api(author, "articles/comments/replies/save", "comment_id", few, "content", "答" + i);
        }
        ArticleDetailActivity detail = open(article, false);
        waitForRow(detail, "热门评论", true);
        assertTrue(texts(row(detail, "三条回复")).containsAll(Arrays.asList("答1", "答2", "答3")));
        // Exactly three replies are all shown, with no show-more link.
        assertFalse(texts(row(detail, "三条回复")).contains("查看全部回复..."));

        List<String> shown = texts(row(detail, "热门评论"));
        // With five replies only the first three are shown, plus the show-more link.
        assertTrue(shown.containsAll(Arrays.asList("回复1", "回复2", "回复3", "查看全部回复...")));
        assertFalse(shown.contains("回复4"));
        // The same tvShowMore view first expands to all replies and shows 点击收起, then collapses
        // back to three.
        row(detail, "热门评论").findViewById(R.id.tvShowMore).performClick();
        waitForRow(detail, "回复5", true);
        assertTrue(texts(row(detail, "热门评论")).containsAll(Arrays.asList("回复4", "回复5", "点击收起")));
        row(detail, "热门评论").findViewById(R.id.tvShowMore).performClick();
        waitForRow(detail, "回复5", false);
        assertTrue(texts(row(detail, "热门评论")).containsAll(Arrays.asList("回复3", "查看全部回复...")));
    }
}
