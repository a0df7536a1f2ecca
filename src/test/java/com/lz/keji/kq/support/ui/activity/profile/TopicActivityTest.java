/*
 * Exercises the topic list screen against the server. The tests post topics with call, open
 * TopicActivity with a "type" extra, and compare the list adapter's rendered rows with the
 * expected contents. touchScreen gives every test a new logged-in user who owns one group. The
 * tests cover paging by pulling up past the end, switching tabs, pull-to-refresh, opening a
 * topic's detail, and deleting a row by swiping it open. Waits poll the rendered rows through
 * idleUntil instead of sleeping for a fixed time.
 */
package com.lz.keji.kq.support.ui.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.ArticleDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class TopicActivityTest extends AppTestCase {
    /**
     * The auth token of the user logged in for the current test; group holds the id of the group
     * that user created.
     */
    private String me;
    private String group;

    @Before
    public void touchScreen() throws Exception {
        // Touch mode is switched on before each test's login and activity start, since the drag
        // and swipe helpers work through touch events.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        me = logIn().auth_token;
        group = createGroup(me, "话题圈", false);
    }

    /**
     * Posts a topic as the given user and returns the new article id from the reply's "result"
     * object.
     */
    private static String post(String token, String group, String content) throws Exception {
        return new JSONObject(call("articles/save", "auth_token", token, "channel_id", group, "content", content))
                .getJSONObject("result").getString("article_id");
    }

    /**
     * In these tests type 0 lists the user's own topics, and type 1 first lists a topic the user
     * has only commented on.
     */
    private static TopicActivity open(int type) {
        return start(TopicActivity.class, new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
                .putExtra("type", type));
    }

    /** The contents of all the list's rows, in order, as the list's adapter renders them. */
    private static List<String> contents(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView builds a fresh view for every position, so rows not on
            // screen are read too. The first text in each row is the topic content.
            out.add(texts(adapter.getView(i, null, list)).get(0));
        }
        return out;
    }

    private static void waitForRows(final ListView list, final List<String> expected) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Besides matching data, at least one child must be laid out, so the wait ends
                // only once rows are actually drawn.
                return contents(list).equals(expected) && list.getChildCount() > 0;
            }
        });
        // lets the pull indicator go back after its half second of result
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Scrolls to the end with one long finger and pulls on past it. */
    private static void pullUp(View refresh) {
        // The drag starts 20 px above the bottom and moves 4000 px up, far past the end of the
        // list, so it scrolls to the end and keeps pulling.
        float bottom = refresh.getHeight() - 20;
        drag(refresh, 300, bottom, 300, bottom - 4000);
    }

    @Test
    public void pullingUpBringsEachFollowingPageInOrder() throws Exception {
        List<String> expected = new ArrayList<String>();
        // Twenty-three topics, each inserted at index 0 so the list runs newest first. Pages of
        // ten then give 10, 20 and finally 23 rows.
        for (int i = 1; i <= 23; i++) {
            post(me, group, "话题" + i);
            expected.add(0, "话题" + i);
        }
        TopicActivity topic = open(0);
        ListView list = (ListView) topic.findViewById(R.id.lvTopic);
        View refresh = topic.findViewById(R.id.refreshLayout);
        waitForRows(list, expected.subList(0, 10));
        // The first row also shows the group's name alongside the content.
        assertTrue(texts(list.getChildAt(0)).contains("话题圈"));

        pullUp(refresh);
        waitForRows(list, expected.subList(0, 20));
        pullUp(refresh);
        waitForRows(list, expected);
        pullUp(refresh);
        // A fourth pull finds nothing new: a toast appears and the count stays at 23.
        waitForToast("没有更多内容了");
        assertEquals(23, list.getCount());
    }

    @Test
    public void twoTabsPullToRefreshAndOpenTheDetail() throws Exception {
        // A second user with a random name is registered so the group and its topic belong to
        // someone else.
        String other = new Gson().fromJson(call("register", "username", "t" + UUID.randomUUID(), "password", "123456",
                "device_type", "0", "device_token", "t"), PrivateUserModel.class).getResult().auth_token;
        String joined = post(other, createGroup(other, "别人的圈", false), "别人的话题");
        // Commenting on the other user's topic is what makes it appear on the tab that type 1
        // opens on.
        call("articles/comments/save", "auth_token", me, "article_id", joined, "content", "我来评论");
        post(me, group, "我的话题");

        TopicActivity topic = open(1);
        ListView list = (ListView) topic.findViewById(R.id.lvTopic);
        waitForRows(list, Arrays.asList("别人的话题"));
        // another's topic: the server refuses to delete it, and its row stays
        swipeOpenAndTapMenu(topic.findViewById(R.id.refreshLayout), listRow(list, "别人的话题"));
        waitForToast("只有作者或圈主可以删除话题");
        assertEquals(Arrays.asList("别人的话题"), contents(list));
        // Switches to the tab with the user's own topics.
        topic.findViewById(R.id.tvMyTopic).performClick();
        waitForRows(list, Arrays.asList("我的话题"));

        String fresh = post(me, group, "新话题");
        // A 600 px downward drag from near the top pulls to refresh, which picks up the topic
        // posted after the list had loaded.
        drag(topic.findViewById(R.id.refreshLayout), 300, 100, 300, 700);
        waitForRows(list, Arrays.asList("新话题", "我的话题"));

        // Taps the first row. The detail intent carries the tapped topic as a Serializable
        // "article" extra, whose article_id must be the new post's.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = nextStarted(topic);
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(fresh, ((ArticleListModel.ArticleListResult.ArticleInfo) detail.getSerializableExtra("article")).article_id);
    }

    @Test
    public void aRowSwipedOpenIsDeletedOnTheServer() throws Exception {
        post(me, group, "留下的");
        String gone = post(me, group, "删掉的");
        TopicActivity topic = open(0);
        ListView list = (ListView) topic.findViewById(R.id.lvTopic);
        waitForRows(list, Arrays.asList("删掉的", "留下的"));
        View refresh = topic.findViewById(R.id.refreshLayout);
        swipeOpenAndTapMenu(refresh, listRow(list, "删掉的"));
        waitForToast("话题已删除");
        // The row is removed from the list only after the server confirms the deletion with its
        // toast.
        assertEquals("[留下的]", contents(list).toString());
        assertNull(listRow(list, "删掉的"));
        // Both the user's published list and the detail endpoint confirm, on the server side, that
        // the topic is gone.
        assertFalse(call("articles/published_by_me", "auth_token", me).contains("删掉的"));
        assertTrue(call("articles/details", "auth_token", me, "article_id", gone).contains("话题不存在或已删除"));
    }
}
