/*
 * Tests NewTopicActivity as opened from HomeActivity's ivNewTopic button, checking group choice,
 * picture handling and posting against the backend. openFromHome builds a full HomeActivity
 * through an ActivityController kept in home, and closeHome ends it after each test, so each test
 * must call openFromHome first. One test follows the owner from choosing a group and pictures to
 * the posted article and home's reload. The other checks the toasts for empty text and for an
 * account with no group to post in.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.PrivateBaseAdapter;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.model.PrivateUserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class NewTopicActivityTest extends AppTestCase {
    private ActivityController<HomeActivity> home;
    private View root;

    @After
    public void closeHome() {
        // Pauses, stops and destroys the HomeActivity built for the test, so its lifecycle ends
        // even when an assertion failed.
        home.pause().stop().destroy();
    }

    /** Starts home (on the my-groups tab when asked), waits for its channels and opens ivNewTopic. */
    private NewTopicActivity openFromHome(boolean myGroups, final int cells) throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // root is the view of the fragment tagged home. All later lookups of tabhost, gvChannel,
        // ivNewTopic and lvHome go through it.
        root = home.get().getSupportFragmentManager().findFragmentByTag("home").getView();
        if (myGroups) {
            // once the first tab has loaded: a late answer would fill the tab shown by then
            waitUntilSettled();
            // Robolectric's TabHost keeps the indicators outside a TabWidget: switch as their tap does
            ((TabHost) root.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        }
        // Waits until gvChannel has the number of children the caller gives: 4 in the owner test,
        // 2 in the other. Only then is ivNewTopic clicked.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) root.findViewById(R.id.gvChannel)).getChildCount() == cells;
            }
        });
        root.findViewById(R.id.ivNewTopic).performClick();
        return (NewTopicActivity) next(home.get());
    }

    @Test
    public void ownerPostsAPinnedTopicWithPicturesAndHomeReloads() throws Exception {
        PrivateUserModel.UserResult me = logIn();
        createGroup(me.auth_token, "摄影圈", false);
        String books = createGroup(me.auth_token, "读书圈", false);
        // Opened from the my-groups tab as an owner, so both llChooseChannel and llOwnner are
        // visible.
        NewTopicActivity topic = openFromHome(true, 4);
        assertEquals(View.VISIBLE, topic.findViewById(R.id.llChooseChannel).getVisibility());
        assertEquals(View.VISIBLE, topic.findViewById(R.id.llOwnner).getVisibility());

        topic.findViewById(R.id.llChooseChannel).performClick();
        ListView channels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvChannel);
        // The channel dialog's list fills in later, so the looper is idled before its rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("摄影圈", "读书圈"), texts(channels));
        // Position 1 picks the second group, 读书圈, whose id is books.
        channels.performItemClick(channels.getChildAt(1), 1, 0);
        assertEquals("读书圈", ((TextView) topic.findViewById(R.id.tvGroupName)).getText().toString());

        ((EditText) topic.findViewById(R.id.etContent)).setText("今天读完了一本书");
        topic.findViewById(R.id.llAddPic).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        pick.findViewById(R.id.tvChoosePic).performClick();
        // Grants the permission, after which the gallery intent must use ACTION_GET_CONTENT.
        answerPermissions(topic, true);
        Intent gallery = nextStarted(topic);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // An empty pick must leave no progress showing. Then two images arrive as ClipData in a
        // single result.
        assertFalse(progressAfterAnEmptyPick(topic, gallery));
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(imageFile("cover.png")));
        clip.addItem(new ClipData.Item(Uri.fromFile(imageFile("page.png"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(topic).receiveResult(gallery, Activity.RESULT_OK, picked);
        final ViewGroup files = (ViewGroup) topic.findViewById(R.id.llFileContent);
        // Two rows appear once both picked images have been handled.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return files.getChildCount() == 2;
            }
        });
        ((EditText) files.getChildAt(0).findViewById(R.id.etPicDesc)).setText("封面");
        ((EditText) files.getChildAt(1).findViewById(R.id.etPicDesc)).setText("扉页");
        // Deleting the first row removes its description too, so only 扉页 is posted, as checked
        // below.
        files.getChildAt(0).findViewById(R.id.ivDel).performClick();
        assertEquals(1, files.getChildCount());
        // tvTop pins the topic, which the server reports as is_top.
        topic.findViewById(R.id.tvTop).performClick();

        topic.tvRight.performClick();
        waitForToast("话题发布成功");
        assertTrue(topic.isFinishing());
        // The first article on page 1 of books is the one just posted.
        JSONObject posted = new JSONObject(call("articles", "auth_token", me.auth_token, "channel_id", books, "page", "1"))
                .getJSONObject("result").getJSONArray("articles").getJSONObject(0);
        assertEquals("今天读完了一本书", posted.getString("content"));
        assertTrue(posted.getBoolean("is_top"));
        JSONArray pictures = posted.getJSONArray("files");
        assertEquals(1, pictures.length());
        assertEquals("扉页", pictures.getJSONObject(0).getString("file_desc"));

        // Pausing and resuming home makes it reload. The wait reaches through the
        // HeaderViewListAdapter to the wrapped adapter's data list.
        home.pause().resume();
        final ListView list = (ListView) root.findViewById(R.id.lvHome);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<?> articles = ((PrivateBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getDataList();
                return articles.size() == 1 && ((ArticleListModel.ArticleListResult.ArticleInfo) articles.get(0)).content.equals("今天读完了一本书");
            }
        });
    }

    @Test
    public void emptyTextAndNoPostableGroupToast() throws Exception {
        logIn();
        NewTopicActivity topic = openFromHome(false, 2);
        // A plain logged-in account with no own groups does not see the owner options.
        assertEquals(View.GONE, topic.findViewById(R.id.llOwnner).getVisibility());
        topic.tvRight.performClick();
        waitForToast("请填写文字内容！");
        // With no group to post in, choosing a channel only toasts.
        topic.findViewById(R.id.llChooseChannel).performClick();
        waitForToast("目前关注的几个频道，小主没有发布权限哦");
    }
}
