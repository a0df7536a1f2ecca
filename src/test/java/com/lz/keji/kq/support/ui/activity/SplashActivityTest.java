/*
 * Drives the splash screen under Robolectric through its runtime permission prompts and its timed
 * hand-off to the next screen. The tests answer each request with answerPermissions, move the main
 * looper's virtual clock forward, and read the next started activity with nextStarted. A stored
 * account with every permission granted up front leads to Home instead of Login. A denial brings
 * up a two-button dialog whose left button moves on to the next permission.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void asksEachPermissionInTurnThenOpensLoginAfterThreeSeconds() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        // The permissions are asked one at a time in this order. Each pass checks the latest
        // request before granting it, and that grant is what brings up the next request.
        for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) {
            assertEquals(permission, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
            answerPermissions(splash, true);
        }
        // 2900 ms is just short of the three-second delay, so nothing may start yet. The next 200
        // ms takes the total to 3100 ms, which is past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // A second empty read proves Login was started exactly once.
        assertNull(nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensHomeWhenAnAccountIsStored() throws Exception {
        logIn();
        // With everything granted before launch there is no prompt to answer, so only the timer
        // and the stored account decide what opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void aDenialShowsContinueOrQuitAndContinueGoesOnWithoutIt() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        // The first request object is kept so that assertNotSame can prove the left button issued
        // a new request instead of leaving the old one in place.
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        answerPermissions(splash, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("继续", ((Button) dialog.findViewById(R.id.btnLeft)).getText().toString());
        assertEquals("退出应用", ((Button) dialog.findViewById(R.id.btnRight)).getText().toString());
        // The left button closes the dialog and goes on to the next permission in the list. It
        // does not ask for the denied one again.
        dialog.findViewById(R.id.btnLeft).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(Manifest.permission.READ_PHONE_STATE, again.requestedPermissions[0]);
        answerPermissions(splash, false);
        // The second denial is handled the same way and reaches the third permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        assertEquals(Manifest.permission.INTERNET, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(splash, true);
        // The later location requests are left unanswered here, yet Login is still expected within
        // four seconds of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertNull(nextStarted(splash));
    }
}
