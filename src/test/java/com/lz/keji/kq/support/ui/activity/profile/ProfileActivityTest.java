/*
 * Checks the profile editor end to end against the server that AppTestCase's call helper reaches.
 * One test edits the avatar, gender, nickname and phone through the UI and saves. It then reads
 * the stored user back by logging in over HTTP, downloads the new avatar and reopens the screen to
 * see the saved values. The other test feeds bad input and expects one toast per case, with the
 * server's nickname left as it was.
 */
package com.lz.keji.kq.support.ui.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.utils.PrefController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ProfileActivityTest extends AppTestCase {

    /**
     * Reads the server's copy of a user by logging in again with the shared test password. The
     * reply's "result" object carries the nickname, gender, phone and avatar fields checked below.
     */
    private static JSONObject serverUser(String username) throws Exception {
        return new JSONObject(call("login", "username", username, "password", "123456")).getJSONObject("result");
    }

    /**
     * Fills both fields and then taps the toolbar's right text view, which is the save action, so
     * validation runs on exactly these values.
     */
    private static void save(ProfileActivity profile, String nickname, String phone) {
        ((EditText) profile.findViewById(R.id.etNickName)).setText(nickname);
        ((EditText) profile.findViewById(R.id.etPhone)).setText(phone);
        profile.tvRight.performClick();
    }

    @Test
    public void editsAvatarNicknameGenderAndPhoneSavedOnTheServer() throws Exception {
        PrivateUserModel.UserResult user = logIn();
        String username = user.phone, avatar = user.avatar;
        // Granting read storage lets the image pick go straight to the picker without stopping at
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final ProfileActivity profile = start(ProfileActivity.class);
        assertEquals(user.nickname, ((EditText) profile.findViewById(R.id.etNickName)).getText().toString());
        assertEquals(user.phone, ((EditText) profile.findViewById(R.id.etPhone)).getText().toString());
        // A freshly logged-in account is expected to show "女", which is the starting gender the
        // later change is measured against.
        assertEquals("女", ((TextView) profile.findViewById(R.id.tvSex)).getText().toString());

        profile.findViewById(R.id.civAvatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvChoosePic).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A pick result that carries no image must not bring up a progress dialog.
        assertFalse(progressAfterAnEmptyPick(profile, pick));
        // A real 64x48 red PNG is written into the cache directory, so the picker result points at
        // a file that can be decoded.
        File picture = new File(profile.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The latest dialog after the result is the upload's progress dialog, so waiting for it to
        // close is waiting for the upload to finish.
        final Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });

        profile.findViewById(R.id.llSex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBoy).performClick();
        assertEquals("男", ((TextView) profile.findViewById(R.id.tvSex)).getText().toString());
        save(profile, "新昵称", "13912345678");
        waitForToast("已保存");
        assertTrue(profile.isFinishing());

        JSONObject saved = serverUser(username);
        assertEquals("新昵称", saved.getString("nickname"));
        // Choosing the tvBoy option ("男") is stored on the server as gender "1".
        assertEquals("1", saved.getString("gender"));
        assertEquals("13912345678", saved.getString("phone"));
        assertNotEquals(avatar, saved.getString("avatar"));
        byte[] jpeg = new OkHttpClient().newCall(new Request.Builder().url(saved.getString("avatar")).build())
                .execute().body().bytes();
        // The first two bytes 0xFF and 0xD8 give 0xFFD8, the JPEG start-of-image marker. So the
        // avatar served back is a JPEG even though a PNG was picked.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        // The locally stored account must carry the same new avatar URL as the server.
        assertEquals(saved.getString("avatar"), PrefController.getAccount().avatar);
        // A new instance of the screen has to show the saved values, not just the ones typed into
        // the first instance.
        ProfileActivity again = start(ProfileActivity.class);
        assertEquals("新昵称", ((EditText) again.findViewById(R.id.etNickName)).getText().toString());
        assertEquals("男", ((TextView) again.findViewById(R.id.tvSex)).getText().toString());
        assertEquals("13912345678", ((EditText) again.findViewById(R.id.etPhone)).getText().toString());
    }

    @Test
    public void nicknameAndPhoneToastsSendNothing() throws Exception {
        PrivateUserModel.UserResult user = logIn();
        ProfileActivity profile = start(ProfileActivity.class);
        // Each save trips a different check in turn: an empty nickname, a one-character nickname
        // outside the 2-8 range, and an 11-digit number the phone check rejects.
        save(profile, "", "");
        waitForToast("请填写昵称");
        save(profile, "新", "");
        waitForToast("请填写2-8字符昵称");
        save(profile, "新昵称", "12345678901");
        waitForToast("请填写正确的手机号");
        // The server still holds the original nickname, so none of the rejected saves sent
        // anything.
        assertEquals(user.nickname, serverUser(user.phone).getString("nickname"));
    }
}
