/*
 * Exercises MyGroupActivity, which shows the account's own groups as radio buttons and the
 * selected group's members in a paged list. ownTwoGroups builds the shared state: it logs in,
 * keeps the account in me and the first group's id in reading, creates a second group and
 * subscribes new users to the first. Tests act on the screen, wait through idleUntil until the
 * expected view and settled() both hold, then check the server with direct API calls. Editing and
 * creating go through CreateGroupActivity, whose result save hands back with receiveResult.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.utils.widget.SlideSwitch;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class MyGroupActivityTest extends AppTestCase {
    /**
     * Set only by ownTwoGroups, so every test calls that first; its auth_token and nickname feed
     * later API calls and row lookups.
     */
    private PrivateUserModel.UserResult me;
    /**
     * Channel id of 读书会 returned by createGroup, used for direct API calls on that group.
     */
    private String reading;

    /** 读书会 (followed by the given number of users) and 跑步团, both owned by the app's account. */
    private List<PrivateUserModel.UserResult> ownTwoGroups(int followers) throws Exception {
        me = logIn();
        reading = createGroup(me.auth_token, "读书会", false);
        createGroup(me.auth_token, "跑步团", false);
        List<PrivateUserModel.UserResult> members = new ArrayList<PrivateUserModel.UserResult>();
        // Each follower is a newly registered user subscribed with its own token. members keeps
        // them in that order, so with twelve followers members.get(11) is the last to join.
        for (int i = 0; i < followers; i++) {
            members.add(register());
            call("channels/sub", "auth_token", members.get(i).auth_token, "channel_id", reading);
        }
        return members;
    }

    /** This wait and the next one also wait for the answers on their way: a late one lands in whatever group is shown then. */
    private static void waitForRadios(final RadioGroup group, final String... names) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The radio texts must equal names in the same order, and settled() must also
                // hold, so a match seen while a request is still pending does not end the wait.
                return texts(group).equals(Arrays.asList(names)) && settled();
            }
        });
    }

    /** Waits until the member list holds this many rows (header and footer aside) and shows or lacks the name. */
    private static void waitForMembers(final ListView list, final int count, final String name, final boolean shown) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // count + 2 allows for a header and a footer in the adapter, so 13 members mean 15
                // items. The name check goes through memberRow and so sees only rows that are laid
                // out.
                return list.getAdapter().getCount() == count + 2 && (memberRow(list, name) != null) == shown && settled();
            }
        });
    }

    /**
     * Scans only attached child views, so a member scrolled out of view gives null even when the
     * adapter holds it. Children without tvName are skipped.
     */
    private static View memberRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tvName = (TextView) list.getChildAt(i).findViewById(R.id.tvName);
            if (tvName != null && tvName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Saves the CreateGroupActivity and hands its result back to my groups. */
    private static void save(final CreateGroupActivity create, MyGroupActivity activity, Intent started) throws Exception {
        // Presses tvRight and waits for the CreateGroupActivity to finish. Its result code and
        // intent then go to MyGroupActivity under the intent that started it.
        create.findViewById(R.id.tvRight).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        });
        shadowOf(activity).receiveResult(started, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
    }

    /**
     * Reads the state of a SlideSwitch; the id must belong to one, or the cast fails.
     */
    private static boolean checked(Activity activity, int id) {
        return ((SlideSwitch) activity.findViewById(id)).getChecked();
    }

    @Test
    public void showsMyGroupsAsRadioButtonsAndPagesTheSelectedGroupsMembers() throws Exception {
        List<PrivateUserModel.UserResult> members = ownTwoGroups(12);
        MyGroupActivity activity = start(MyGroupActivity.class);
        RadioGroup rgMyGroup = (RadioGroup) activity.findViewById(R.id.rgMyGroup);
        ListView lvMyGroup = (ListView) activity.findViewById(R.id.lvMyGroup);
        waitForRadios(rgMyGroup, "读书会", "跑步团");
        assertTrue(((RadioButton) rgMyGroup.getChildAt(0)).isChecked());
        assertEquals("读书会", ((TextView) activity.findViewById(R.id.tvGroupName)).getText().toString());
        // 13 is the twelve followers plus the owner.
        assertEquals("13", ((TextView) activity.findViewById(R.id.tvMember)).getText().toString());
        // thirteen members over two pages: the owner first, then the newest follower
        waitForMembers(lvMyGroup, 13, me.nickname, true);
        View owner = memberRow(lvMyGroup, me.nickname);
        // The owner's row shows the tvAuthor badge and hides llDel, while a follower's row shows
        // llDel.
        assertEquals(View.VISIBLE, owner.findViewById(R.id.tvAuthor).getVisibility());
        assertEquals(View.GONE, owner.findViewById(R.id.llDel).getVisibility());
        assertEquals(View.VISIBLE, memberRow(lvMyGroup, members.get(11).nickname).findViewById(R.id.llDel).getVisibility());
        // The group name changes on the click itself, but the member list arrives later. 跑步团 has
        // only its owner, so one row is expected.
        rgMyGroup.getChildAt(1).performClick();
        assertEquals("跑步团", ((TextView) activity.findViewById(R.id.tvGroupName)).getText().toString());
        waitForMembers(lvMyGroup, 1, me.nickname, true);
    }

    @Test
    public void removesAMemberAfterConfirming() throws Exception {
        List<PrivateUserModel.UserResult> members = ownTwoGroups(2);
        MyGroupActivity activity = start(MyGroupActivity.class);
        ListView lvMyGroup = (ListView) activity.findViewById(R.id.lvMyGroup);
        String name = members.get(0).nickname;
        // Three rows: the two followers and the owner.
        waitForMembers(lvMyGroup, 3, name, true);
        memberRow(lvMyGroup, name).findViewById(R.id.llDel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否确认删除该成员", ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
        // Before the confirmation the member is still on the server, so removal happens only when
        // btnLeft is pressed.
        assertTrue(call("channels/members", "auth_token", me.auth_token, "channel_id", reading).contains(name));
        dialog.findViewById(R.id.btnLeft).performClick();
        waitForToast("成员已删除");
        // After the toast the list shrinks to two rows, the name is gone, and the server no longer
        // lists it.
        waitForMembers(lvMyGroup, 2, name, false);
        assertFalse(call("channels/members", "auth_token", me.auth_token, "channel_id", reading).contains(name));
    }

    @Test
    public void deletesTheSelectedGroupAfterConfirming() throws Exception {
        ownTwoGroups(0);
        MyGroupActivity activity = start(MyGroupActivity.class);
        RadioGroup rgMyGroup = (RadioGroup) activity.findViewById(R.id.rgMyGroup);
        waitForRadios(rgMyGroup, "读书会", "跑步团");
        // tvDelete acts on the selected group, the first radio once loading is done.
        activity.findViewById(R.id.tvDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除该圈子？", ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
        dialog.findViewById(R.id.btnLeft).performClick();
        waitForToast("圈子已删除");
        // Only 跑步团 is left, and it becomes the group shown.
        waitForRadios(rgMyGroup, "跑步团");
        assertEquals("跑步团", ((TextView) activity.findViewById(R.id.tvGroupName)).getText().toString());
        String mine = call("channels/mine", "auth_token", me.auth_token);
        assertFalse(mine.contains("读书会"));
        assertTrue(mine.contains("跑步团"));
        // Deleting the last group leaves nothing to select, so the wait ends when vEmpty becomes
        // visible.
        activity.findViewById(R.id.tvDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        final View vEmpty = activity.findViewById(R.id.vEmpty);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return vEmpty.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void refusedDeleteAndListCloseTheProgressDialog() throws Exception {
        ownTwoGroups(0);
        MyGroupActivity activity = start(MyGroupActivity.class);
        waitForRadios((RadioGroup) activity.findViewById(R.id.rgMyGroup), "读书会", "跑步团");
        call("channels/delete", "auth_token", me.auth_token, "channel_id", reading); // deleted elsewhere meanwhile
        // The group is still on screen, so the delete the dialog confirms meets the server's
        // refusal. The refusal is toasted and the progress dialog must close.
        activity.findViewById(R.id.tvDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        waitForToast("圈子不存在或已删除");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        call("logout", "auth_token", me.auth_token); // the session ended elsewhere
        // With the token logged out, a fresh MyGroupActivity makes its list request under an ended
        // session. Once all work settles, no progress dialog may still be showing.
        start(MyGroupActivity.class);
        waitUntilSettled();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void modifyAndCreateGoThroughCreateGroupAndTheListReloads() throws Exception {
        ownTwoGroups(0);
        // Sets the verification, find-by-phone and find-by-name flags and a phone on reading
        // directly, so the edit form can be checked for loading them.
        call("channels/save", "auth_token", me.auth_token, "channel_id", reading, "name", "读书会", "need_verify", "true",
                "can_be_found_by_phone", "true", "phone", "13912345678", "can_be_found_by_name", "false");
        final MyGroupActivity activity = start(MyGroupActivity.class);
        RadioGroup rgMyGroup = (RadioGroup) activity.findViewById(R.id.rgMyGroup);
        waitForRadios(rgMyGroup, "读书会", "跑步团");
        activity.findViewById(R.id.tvModify).performClick();
        // The started intent is awaited rather than read at once, because the click may need more
        // loop turns before it starts an activity.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult modify = shadowOf(activity).getNextStartedActivityForResult();
        // The captured intent starts CreateGroupActivity separately, so it receives exactly what
        // MyGroupActivity passed: name, phone and the three switch states.
        CreateGroupActivity edit = start(CreateGroupActivity.class, modify.intent);
        EditText etGroupName = (EditText) edit.findViewById(R.id.etGroupName);
        assertEquals("读书会", etGroupName.getText().toString());
        assertEquals("13912345678", ((EditText) edit.findViewById(R.id.etPhone)).getText().toString());
        assertTrue(checked(edit, R.id.ssNeedVerify) && checked(edit, R.id.ssVerifyWithPhone) && !checked(edit, R.id.ssVerifyWithName));
        etGroupName.setText("读书会二期");
        save(edit, activity, modify.intent);
        // After an edit the toast text is the same as after a creation.
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        waitForRadios(rgMyGroup, "读书会二期", "跑步团");
        // The details call on the same channel id shows the group was renamed in place, not
        // created again.
        assertTrue(call("channels/details", "auth_token", me.auth_token, "channel_id", reading).contains("\"name\":\"读书会二期\""));

        // ivActionRight opens creation. The intent is read at once, with no wait.
        activity.findViewById(R.id.ivActionRight).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        CreateGroupActivity create = start(CreateGroupActivity.class, add.intent);
        // Uses CreateGroupActivityTest's pickPicture to give the new group a picture before naming
        // and saving it.
        CreateGroupActivityTest.pickPicture(create);
        ((EditText) create.findViewById(R.id.etGroupName)).setText("摄影圈");
        save(create, activity, add.intent);
        // The new group is added after the existing two.
        waitForRadios(rgMyGroup, "读书会二期", "跑步团", "摄影圈");
    }
}
