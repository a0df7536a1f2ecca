/*
 * Drives the home screen's message tab, where a group owner reviews join applications, under
 * Robolectric against the backend reached through call. seed registers an owner with a group and a
 * second user, and that user files numbered applications to the group. Each test then switches the
 * TabHost to the messages tab and waits for the expected rows. Loading, refreshing, approving,
 * denying and deleting are each checked both on screen and in the server's answers. seed must run
 * before apply, which reads the fields seed sets.
 */
package com.lz.keji.kq.support.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.HomeActivity;
import com.lz.keji.kq.support.utils.PrefController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MsgFragmentTest extends AppTestCase {
    /**
     * Auth tokens of the group owner and of the applicant, and the channel id of the owner's
     * group, all set by seed.
     */
    private String owner;
    private String group;
    private String sender;

    @Before
    public void touchScreen() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private void seed(String groupName, int applications) throws Exception {
        owner = logIn().auth_token;
        // apply files applications only if this group requires verification; on a group that
        // doesn't, the backend's channels/sub joins at once and files nothing.
        group = createGroup(owner, groupName, true);
        // A random username is used because the backend refuses one that is already registered.
        sender = new Gson().fromJson(call("register", "username", "s" + UUID.randomUUID(), "password", "123456",
                "device_type", "0", "device_token", "t"), PrivateUserModel.class).getResult().auth_token;
        // Filed as 申请1 to 申请n; the backend lists them newest first, so row 0 shows 申请n.
        for (int i = 1; i <= applications; i++) {
            apply("申请" + i);
        }
    }

    private void apply(String message) throws Exception {
        call("channels/sub", "auth_token", sender, "channel_id", group, "verify_message", message);
    }

    /** Robolectric's TabHost shadow leaves the indicators unclickable, so the tab is chosen on the host. */
    private static ListView openMessages(HomeActivity home, int rows) throws Exception {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        return waitForRows(home, rows);
    }

    private static ListView waitForRows(final HomeActivity home, final int rows) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.lvMsg);
                // The count is one more than the data rows, so 12 applications give 13; a child
                // count above zero means rows are laid out and getChildAt(0) can be read.
                return list != null && list.getCount() == rows + 1 && list.getChildCount() > 0;
            }
        });
        return (ListView) home.findViewById(R.id.lvMsg);
    }

    @Test
    public void listsBothPagesRefreshesOnPullAndOpeningHidesTheBadge() throws Exception {
        // Twelve applications span two pages of ten, so 12 rows show only once page 2 (申请2, 申请1)
        // has loaded too.
        seed("摄影圈", 12);
        PrefController.sharedPref("PrivateCache").edit().putBoolean("hasNotify", true).commit();
        HomeActivity home = start(HomeActivity.class);
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        View point = null;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (texts(tabs.getChildAt(i)).contains("消息")) {
                point = tabs.getChildAt(i).findViewById(R.id.tvPoint);
            }
        }
        assertEquals(View.VISIBLE, point.getVisibility());

        ListView list = openMessages(home, 12);
        assertEquals(View.GONE, point.getVisibility());
        assertEquals("验证消息", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        List<String> first = texts(list.getChildAt(0));
        assertTrue(first.toString(), first.contains("摄影圈") && first.contains("申请12") && first.contains("同意"));
        assertTrue(texts(list.getChildAt(1)).contains("申请11"));
        // back from another tab: the rows are fetched again from page 1, not added twice
        tabs.setCurrentTab(0);
        openMessages(home, 12);
        waitUntilSettled();
        // 13 is the 12 rows plus the extra item, so re-entering the tab replaced the rows rather
        // than adding to them.
        assertEquals(13, list.getCount());

        // Filed on the server only; the list keeps its 12 rows until it is refreshed.
        apply("申请13");
        View refresh = home.findViewById(R.id.refreshLayout);
        // A 500-pixel downward drag on the refresh layout, from y 200 to 700, pulls to refresh.
        drag(refresh, 300, 200, 300, 700);
        list = waitForRows(home, 13);
        assertTrue(texts(list.getChildAt(0)).contains("申请13"));
        assertTrue(texts(list.getChildAt(1)).contains("申请12"));

        // a page that fails offline is asked for again by the next scroll
        failTheNextPageOffline(list, "网络错误");
        // All 13 rows already come from pages 1 and 2, so a further page is answered empty by the
        // backend (page 3 starts at index 20, past 13). The footer reads 没有更多了 only once a retry
        // after the failed attempt gets that answer.
        list.setSelection(list.getCount() - 1);
        final TextView description = (TextView) home.findViewById(R.id.description);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return description.getText().toString().equals("没有更多了");
            }
        });
    }

    @Test
    public void approveAndDenyAfterConfirmChangeTheRowAndTheServer() throws Exception {
        seed("读书会", 2);
        HomeActivity home = start(HomeActivity.class);
        ListView list = openMessages(home, 2);

        listRow(list, "申请2").findViewById(R.id.tvAgree).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("是否允许加入圈子？"));
        dialog.findViewById(R.id.btnLeft).performClick();
        waitForToast("已同意");
        View approved = listRow(list, "申请2");
        assertEquals(View.GONE, approved.findViewById(R.id.tvAgree).getVisibility());
        assertEquals("已通过", ((TextView) approved.findViewById(R.id.tvStatus)).getText().toString());
        // Approval makes the backend add the sender as a follower, so the group shows in the
        // sender's subscribed list.
        assertTrue(call("channels/subscribed", "auth_token", sender).contains("读书会"));

        listRow(list, "申请1").findViewById(R.id.tvRefuse).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("是否拒绝加入圈子？"));
        dialog.findViewById(R.id.btnLeft).performClick();
        waitForToast("已拒绝");
        View denied = listRow(list, "申请1");
        assertEquals(View.GONE, denied.findViewById(R.id.tvRefuse).getVisibility());
        assertEquals("已拒绝", ((TextView) denied.findViewById(R.id.tvStatus)).getText().toString());
        String server = call("channel-verify-applications", "auth_token", owner);
        // The backend writes content right before status, so these substrings match; it sets
        // status 1 on approval and 2 on denial.
        assertTrue(server, server.contains("\"content\":\"申请1\",\"status\":\"2\""));
        assertTrue(server, server.contains("\"content\":\"申请2\",\"status\":\"1\""));
    }

    @Test
    public void aRowSwipedOpenIsDeletedFromTheMenu() throws Exception {
        seed("跑步团", 3);
        HomeActivity home = start(HomeActivity.class);
        ListView list = openMessages(home, 3);
        View refresh = home.findViewById(R.id.refreshLayout);
        swipeOpenAndTapMenu(refresh, listRow(list, "申请2"));
        waitForToast("已删除");
        // The two remaining rows plus the extra item.
        assertEquals(3, list.getCount());
        assertNull(listRow(list, "申请2"));
        assertTrue(texts(list.getChildAt(0)).contains("申请3"));
        assertTrue(texts(list.getChildAt(1)).contains("申请1"));
        String server = call("channel-verify-applications", "auth_token", owner);
        assertFalse(server, server.contains("申请2"));
        assertTrue(server, server.contains("申请1"));
    }
}
