/*
 * Robolectric tests of group creation. The first test starts from the 我的圈子 tab of HomeActivity,
 * then checks the server record and the home grid. The second walks the form checks in order:
 * picture, name, phone presence and phone format. pickPicture grants storage permission, goes
 * through the choose-picture dialog, answers the gallery intent with a generated PNG and waits for
 * the following progress dialog to close. tap toggles a SlideSwitch with one DOWN/UP pair, and
 * mine reads back the account's groups.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public class CreateGroupActivityTest extends AppTestCase {

    /** Picks a small picture from the gallery through the TakePhoto stand-in. */
    static void pickPicture(Activity activity) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.ivGroupPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvChoosePic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The choose-picture option must launch a GET_CONTENT pick.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File file = new File(activity.getCacheDir(), "picked.png");
        // A 48×32 solid-colour PNG is written to the cache dir, and its file Uri comes back as the
        // pick result.
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The newest dialog after the result is taken as the progress dialog; once it hides, the
        // picture has been handled.
        final Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }

    /** A tap on a SlideSwitch (DOWN and UP at the same point). */
    private static void tap(View slideSwitch) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events land at the same point (10, 10) inside the view, so the pair counts as
            // one tap rather than a slide.
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
            slideSwitch.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The groups the user owns, as the server holds them (the "-1" aggregate left out). */
    private static JSONArray mine(String token) throws Exception {
        JSONArray channels = new JSONObject(call("channels/mine", "auth_token", token)).getJSONObject("result").getJSONArray("channels");
        // Dropping index 0 leaves only real groups, so an account with none gives length 0 (as
        // checked at the end of the second test).
        channels.remove(0);
        return channels;
    }

    @Test
    public void createsAGroupFromHomeAndHomeShowsIt() throws Exception {
        PrivateUserModel.UserResult me = logIn();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // once the first tab has loaded: a late answer would fill the tab shown by then
        waitUntilSettled();
        // Robolectric's TabHost shadow leaves the tab indicators without click handling: choose 我的圈子 as it does
        ((TabHost) ((View) home.findViewById(R.id.ivAdd).getParent()).findViewById(android.R.id.tabhost)).setCurrentTab(1);
        home.findViewById(R.id.ivAdd).performClick();
        // Home is paused here so that resume() below makes it reload and show the new group.
        controller.pause();
        CreateGroupActivity create = (CreateGroupActivity) next(home);
        pickPicture(create);
        ((EditText) create.findViewById(R.id.etGroupName)).setText("读书会");
        // The phone field starts filled with the account's phone.
        assertEquals(me.phone, ((EditText) create.findViewById(R.id.etPhone)).getText().toString());
        // Each tap flips one switch; the end states are checked below: need_verify true, found by
        // phone true, found by name false.
        tap(create.findViewById(R.id.ssNeedVerify));
        tap(create.findViewById(R.id.ssVerifyWithPhone));
        tap(create.findViewById(R.id.ssVerifyWithName));
        create.findViewById(R.id.tvRight).performClick();
        waitForToast("创建成功");
        assertTrue(create.isFinishing());
        JSONObject group = mine(me.auth_token).getJSONObject(0);
        assertEquals("读书会", group.getString("name"));
        assertEquals(me.phone, group.getString("phone"));
        // The picked PNG is stored under a .jpg name.
        assertTrue(group.getString("logo").endsWith(".jpg"));
        assertTrue(group.getBoolean("need_verify"));
        assertTrue(group.getBoolean("can_be_found_by_phone"));
        assertFalse(group.getBoolean("can_be_found_by_name"));
        controller.resume();
        final GridView gvChannel = (GridView) home.findViewById(R.id.gvChannel);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(gvChannel).contains("读书会");
            }
        });
    }

    @Test
    public void eachMissingOrWrongFieldToastsAndNothingIsSaved() throws Exception {
        PrivateUserModel.UserResult me = logIn();
        CreateGroupActivity create = start(CreateGroupActivity.class);
        View save = create.findViewById(R.id.tvRight);
        save.performClick();
        waitForToast("请选择圈子图片");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        create.findViewById(R.id.ivGroupPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvChoosePic).performClick();
        // The pick just launched is answered with an empty result, after which no progress dialog
        // may remain.
        assertFalse(progressAfterAnEmptyPick(create, shadowOf(create).getNextStartedActivityForResult().intent));
        pickPicture(create);
        save.performClick();
        waitForToast("请输入圈名");
        ((EditText) create.findViewById(R.id.etGroupName)).setText("读书会");
        EditText etPhone = (EditText) create.findViewById(R.id.etPhone);
        etPhone.setText("");
        // The phone checks are reached with ssVerifyWithPhone tapped.
        tap(create.findViewById(R.id.ssVerifyWithPhone));
        save.performClick();
        waitForToast("请输入手机号");
        // This number has 11 digits yet still fails, so the check is about more than length.
        etPhone.setText("12345678901");
        save.performClick();
        waitForToast("请输入正确的11位手机号码");
        assertFalse(create.isFinishing());
        // After every failed save, the server holds no group for the account.
        assertEquals(0, mine(me.auth_token).length());
    }
}
