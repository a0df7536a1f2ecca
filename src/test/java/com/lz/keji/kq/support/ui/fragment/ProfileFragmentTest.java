/*
 * Checks the profile tab of the home screen: the account name, version and cache size, and
 * clearing the cache. It also checks where the account row leads when logged in or out, and
 * logging out both when the backend accepts it and when it refuses. openProfile switches the
 * TabHost to its third tab and idles the main looper before asking for the fragment tagged
 * "profile". Logout is judged on the device (login state, the hasNotify preference, push) and
 * against the backend with the old token.
 */
package com.lz.keji.kq.support.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.Contants;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.HomeActivity;
import com.lz.keji.kq.support.ui.activity.LoginActivity;
import com.lz.keji.kq.support.ui.activity.profile.ProfileActivity;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

public class ProfileFragmentTest extends AppTestCase {

    /** Selects the third tab and answers the profile fragment's view. */
    private static View openProfile(HomeActivity home) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Runs the work the tab switch posted, so the fragment exists and has a view when it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentByTag("profile").getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAccountVersionAndCacheSizeAndClearsTheCache() throws Exception {
        PrivateUserModel.UserResult user = logIn();
        File apk = new File(Contants.PRIVATE_PATH, "old.apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        // 3 × 1024 × 1024 bytes of zeros, so the cache label is expected to read 3.0 or 3.1 MB.
        out.write(new byte[3 * 1024 * 1024]);
        out.close();
        HomeActivity home = start(HomeActivity.class);
        final View profile = openProfile(home);
        assertEquals(user.nickname, text(profile, R.id.tvName));
        assertEquals("当前版本(1.0)", text(profile, R.id.tvVersion));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnLogout).getVisibility());
        assertTrue(text(profile, R.id.tvCache), text(profile, R.id.tvCache).matches("清除缓存\\(3\\.[01]MB\\)"));

        profile.findViewById(R.id.llClearCache).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        // Once the file is gone, the size is shown in B or KB, for example 清除缓存(0B); a size in MB
        // would not match.
        assertTrue(text(profile, R.id.tvCache), text(profile, R.id.tvCache).matches("清除缓存\\([0-9.]+K?B\\)"));

        profile.findViewById(R.id.llAccount).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void loggedOutTheAccountRowOpensLogin() throws Exception {
        // Logged out, Home runs only as a notification opens it (its first tab needs an account).
        HomeActivity home = start(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("isNotify", true));
        View profile = openProfile(home);
        assertEquals("请登录", text(profile, R.id.tvName));
        assertEquals(View.GONE, profile.findViewById(R.id.btnLogout).getVisibility());
        profile.findViewById(R.id.llAccount).performClick();
        Intent login = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("useLogin", false));
    }

    @Test
    public void logOutEndsTheSessionClearsAccountAndPushAndOpensLogin() throws Exception {
        PrivateUserModel.UserResult user = logIn();
        // Set beforehand so that the false read at the end shows logout cleared it.
        PrefController.sharedPref("PrivateCache").edit().putBoolean("hasNotify", true).commit();
        final HomeActivity home = start(HomeActivity.class);
        openProfile(home).findViewById(R.id.btnLogout).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.isFinishing();
            }
        });
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertFalse(Utils.checkLogin());
        assertFalse(PrefController.sharedPref("PrivateCache").getBoolean("hasNotify", false));
        assertTrue(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
        // The backend drops the token on logout, so a later call with it fails with result_code
        // 401.
        assertNotEquals(0, new JSONObject(call("home", "auth_token", user.auth_token)).getInt("result_code"));
    }

    @Test
    public void aRefusedLogOutClosesTheProgressAndSaysWhy() throws Exception {
        PrivateUserModel.UserResult user = logIn();
        // With the token already dropped, the app's own logout call is answered with result_code
        // 401 and the message 请先登录, the text of the toast awaited below.
        call("logout", "auth_token", user.auth_token); // the session ended elsewhere
        HomeActivity home = start(HomeActivity.class);
        openProfile(home).findViewById(R.id.btnLogout).performClick();
        waitForToast("请先登录");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A refused logout leaves the locally stored account in place.
        assertTrue(Utils.checkLogin());
    }
}
