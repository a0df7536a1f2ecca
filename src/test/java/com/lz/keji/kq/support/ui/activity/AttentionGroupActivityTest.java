/*
 * Robolectric tests of the group-ordering screen. Each test first calls followFourGroups to set up
 * the server, then opens AttentionGroupActivity through open or startEditing. Those two return
 * only once the followed grid dgSel and the muted grid ogvOther show the expected names. The tests
 * drive the grids with item clicks and synthetic touches, run the main looper forward, and check
 * both the grids (through texts) and what the server now holds (through held). The field me is set
 * only in followFourGroups, so held can run only after it.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class AttentionGroupActivityTest extends AppTestCase {
    /**
     * The follower account whose token the server calls use; null until followFourGroups has run.
     */
    private PrivateUserModel.UserResult me;

    /** Follows 读书会, 跑步团, 摄影圈 shown on home and 围棋社 muted, each with a topic. */
    private void followFourGroups() throws Exception {
        // The groups and their topics belong to a separate owner account, so me only subscribes to
        // them.
        PrivateUserModel.UserResult owner = register();
        String[] names = {"读书会", "跑步团", "摄影圈", "围棋社"};
        String[] ids = new String[4];
        me = logIn();
        for (int i = 0; i < 4; i++) {
            ids[i] = createGroup(owner.auth_token, names[i], false);
            call("channels/sub", "auth_token", me.auth_token, "channel_id", ids[i]);
            call("articles/save", "auth_token", owner.auth_token, "channel_id", ids[i], "content", "来自" + names[i] + "的话题");
        }
        // The first three ids are sent as shown channels in this order, which is the order dgSel
        // is expected to show; the fourth is sent as muted. Both id lists end with a comma.
        call("channels/subscribed/save", "auth_token", me.auth_token, "channel_ids", ids[0] + "," + ids[1] + "," + ids[2] + ",",
                "muted_channel_ids", ids[3] + ",");
    }

    private static void waitForGrid(final GridView grid, final String... names) throws Exception {
        // Waits until the grid's texts equal names exactly and in order, so an extra, missing or
        // misplaced item keeps it waiting.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(grid).equals(Arrays.asList(names));
            }
        });
    }

    /** The names the server holds for the user under "channels" or "muted_channels". */
    private List<String> held(String key) throws Exception {
        // The server's array order is kept, which is what lets the tests check a saved order and
        // not just membership.
        JSONArray channels = new JSONObject(call("channels/subscribed", "auth_token", me.auth_token))
                .getJSONObject("result").getJSONArray(key);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < channels.length(); i++) {
            out.add(channels.getJSONObject(i).getString("name"));
        }
        return out;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View grid, int action, View over) {
        // getLeft and getTop are relative to the parent, and over is a child of grid, so this
        // point is the centre of over in the grid's own coordinates.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                over.getLeft() + over.getWidth() / 2, over.getTop() + over.getHeight() / 2, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    private static AttentionGroupActivity open(Intent intent) throws Exception {
        AttentionGroupActivity attention = start(AttentionGroupActivity.class, intent);
        // Used both with the intent that home started and with a fresh one; it returns only after
        // both grids have loaded from the server.
        waitForGrid((GridView) attention.findViewById(R.id.dgSel), "读书会", "跑步团", "摄影圈");
        waitForGrid((GridView) attention.findViewById(R.id.ogvOther), "围棋社");
        return attention;
    }

    private static AttentionGroupActivity startEditing() throws Exception {
        AttentionGroupActivity attention = open(new Intent(RuntimeEnvironment.getApplication(), AttentionGroupActivity.class));
        // The first click on tvEdit enters edit mode; a second click saves (see the drag test).
        attention.findViewById(R.id.tvEdit).performClick();
        return attention;
    }

    @Test
    public void aTapOutsideEditModeShowsThatGroupOnHome() throws Exception {
        followFourGroups();
        HomeActivity home = start(HomeActivity.class);
        GridView gvChannel = (GridView) home.findViewById(R.id.gvChannel);
        // Only the first two shown groups appear here, between 全部关注 and 排序. 排序 at position 3
        // starts AttentionGroupActivity for a result.
        waitForGrid(gvChannel, "全部关注", "读书会", "跑步团", "排序");
        gvChannel.performItemClick(gvChannel.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult sort = shadowOf(home).getNextStartedActivityForResult();
        AttentionGroupActivity attention = open(sort.intent);
        GridView dgSel = (GridView) attention.findViewById(R.id.dgSel);
        // Outside edit mode, tapping 跑步团 at position 1 finishes the screen with a result. The test
        // hands that result to home by hand through receiveResult.
        dgSel.performItemClick(dgSel.getChildAt(1), 1, 1);
        assertTrue(attention.isFinishing());
        shadowOf(home).receiveResult(sort.intent, shadowOf(attention).getResultCode(), shadowOf(attention).getResultIntent());
        final TextView tvChannelName = (TextView) ((View) home.findViewById(R.id.llGroupInfo).getParent())
                .findViewById(R.id.tvChannelName);
        final View lvHome = home.findViewById(R.id.lvHome);
        // Home must switch to 跑步团 and list only its topics, not those of 读书会.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return tvChannelName.getText().toString().equals("跑步团") && texts(lvHome).contains("来自跑步团的话题")
                        && !texts(lvHome).contains("来自读书会的话题");
            }
        });
    }

    @Test
    public void editModeMovesGroupsBetweenGridsReordersByDragAndSaves() throws Exception {
        followFourGroups();
        AttentionGroupActivity attention = startEditing();
        GridView dgSel = (GridView) attention.findViewById(R.id.dgSel);
        GridView ogvOther = (GridView) attention.findViewById(R.id.ogvOther);
        TextView tvEdit = (TextView) attention.findViewById(R.id.tvEdit);
        // In edit mode, tapping the muted 围棋社 appends it to dgSel. Each idleFor lets half a second
        // of posted work run before the grids are read.
        ogvOther.performItemClick(ogvOther.getChildAt(0), 0, 0);
        idleFor(500);
        assertEquals(Arrays.asList("读书会", "跑步团", "摄影圈", "围棋社"), texts(dgSel));
        // Tapping a followed group does the reverse: 跑步团 leaves dgSel and becomes the only muted
        // group.
        dgSel.performItemClick(dgSel.getChildAt(1), 1, 1);
        idleFor(500);
        assertEquals(Arrays.asList("读书会", "摄影圈", "围棋社"), texts(dgSel));
        assertEquals(Arrays.asList("跑步团"), texts(ogvOther));
        // DOWN, then a second of idling, then MOVE and UP drags 摄影圈 from index 1 onto index 2.
        // That turns 读书会, 摄影圈, 围棋社 into 读书会, 围棋社, 摄影圈.
        touch(dgSel, MotionEvent.ACTION_DOWN, dgSel.getChildAt(1));
        idleFor(1000);
        touch(dgSel, MotionEvent.ACTION_MOVE, dgSel.getChildAt(2));
        touch(dgSel, MotionEvent.ACTION_UP, dgSel.getChildAt(2));
        idleFor(100);
        assertEquals(Arrays.asList("读书会", "围棋社", "摄影圈"), texts(dgSel));
        tvEdit.performClick();
        waitForToast("保存成功");
        assertEquals(Arrays.asList("读书会", "围棋社", "摄影圈"), held("channels"));
        assertEquals(Arrays.asList("跑步团"), held("muted_channels"));
    }

    @Test
    public void backWhileEditingAsksWhetherToSave() throws Exception {
        followFourGroups();
        // Both passes use the same account. In the first pass 摄影圈 (index 2) is muted, but btnRight
        // discards the change, so the server still mutes only 围棋社. The second pass saves, and the
        // muted list becomes 围棋社, 摄影圈.
        for (boolean save : new boolean[]{false, true}) {
            AttentionGroupActivity attention = startEditing();
            GridView dgSel = (GridView) attention.findViewById(R.id.dgSel);
            dgSel.performItemClick(dgSel.getChildAt(2), 2, 2);
            idleFor(500);
            // Back during edit mode must show the question dialog and keep the activity open.
            attention.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("是否保存操作？", ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
            assertFalse(attention.isFinishing());
            // btnLeft saves and btnRight discards; either way the activity finishes.
            dialog.findViewById(save ? R.id.btnLeft : R.id.btnRight).performClick();
            if (save) {
                waitForToast("保存成功");
            }
            assertTrue(attention.isFinishing());
            assertEquals(save ? Arrays.asList("围棋社", "摄影圈") : Arrays.asList("围棋社"), held("muted_channels"));
        }
    }

    @Test
    public void ivDelUnfollowsAfterConfirmingAndTheSearchButtonOpensSearch() throws Exception {
        followFourGroups();
        AttentionGroupActivity attention = startEditing();
        GridView dgSel = (GridView) attention.findViewById(R.id.dgSel);
        // Child 1 is 跑步团. The server still lists it until btnLeft confirms the unfollow.
        dgSel.getChildAt(1).findViewById(R.id.ivDel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认取消关注圈子？", ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
        assertTrue(held("channels").contains("跑步团"));
        dialog.findViewById(R.id.btnLeft).performClick();
        waitForToast("已取消关注");
        waitForGrid(dgSel, "读书会", "摄影圈");
        assertEquals(Arrays.asList("读书会", "摄影圈"), held("channels"));
        // ivActionRight must start SearchActivity.
        attention.findViewById(R.id.ivActionRight).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(attention).getComponent().getClassName());
        // back from search after 围棋社 was unmuted elsewhere: the reload leaves the muted grid empty
        call("channels/subscribed/save", "auth_token", me.auth_token);
        // Pausing and resuming stands for returning from search, and the resume triggers the
        // reload.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(attention);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(attention);
        waitForGrid(dgSel, "读书会", "摄影圈", "围棋社");
        assertEquals(Arrays.asList(), texts(attention.findViewById(R.id.ogvOther)));
    }
}
