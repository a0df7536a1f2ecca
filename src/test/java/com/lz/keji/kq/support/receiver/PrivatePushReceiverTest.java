/*
 * Tests the app's reaction to JPush broadcasts. A custom message sets the hasNotify flag in the
 * PrivateCache preferences, shows the message tab's badge and posts a notification whose intent
 * opens HomeActivity on that tab. A received notification sets the same flag; an opened one starts
 * HomeActivity with isNotify, which switches to messages and hides the badge. Broadcasts go
 * through the application and the main looper is idled, so receivers have run before the asserts.
 */
package com.lz.keji.kq.support.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.ui.activity.HomeActivity;
import com.lz.keji.kq.support.utils.PrefController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

public class PrivatePushReceiverTest extends AppTestCase {

    /** Sends the broadcast the push service sends to the app. */
    private static void push(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Addresses the broadcast to the app's package both as its category and as its target
        // package.
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View badge(HomeActivity home) {
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        // The badge is tvPoint inside the indicator view of the tab tagged message.
        return shadowOf(shadowOf(tabs).getSpecByTag("message")).getIndicatorAsView().findViewById(R.id.tvPoint);
    }

    private static boolean hasNotify() {
        return PrefController.sharedPref("PrivateCache").getBoolean("hasNotify", false);
    }

    @Test
    public void customMessageShowsBadgeAndPostsNotificationOpeningMessages() throws Exception {
        logIn();
        HomeActivity home = start(HomeActivity.class);
        assertEquals(View.GONE, badge(home).getVisibility());
        // The test expects the 0| prefix to pick the title 验证消息 and the text after the bar to
        // become the notification's text.
        push(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "0|张三申请加入摄影圈"));
        assertTrue(hasNotify());
        assertEquals(View.VISIBLE, badge(home).getVisibility());
        List<Notification> posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("验证消息", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("张三申请加入摄影圈", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // Starting HomeActivity from the notification's saved intent is expected to select the
        // message tab and hide the badge.
        HomeActivity opened = start(HomeActivity.class, open);
        assertEquals("message", ((TabHost) opened.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(View.GONE, badge(opened).getVisibility());
        // A message with no prefix is expected to get an empty title and to show the badge again.
        push(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "圈主已同意你的申请"));
        Notification latest = null;
        // The first notification is still posted, so the new one is found by its text; the last
        // match is kept.
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("圈主已同意你的申请".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) latest = n;
        }
        assertEquals("", latest.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(View.VISIBLE, badge(opened).getVisibility());
    }

    @Test
    public void notificationReceivedStoresHasNotifyAndOpenedSwitchesHomeToMessages() throws Exception {
        logIn();
        // The controller is kept so the opened notification's intent can reach this same activity
        // as a new intent.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        TabHost tabs = (TabHost) controller.get().findViewById(android.R.id.tabhost);
        assertEquals("home", tabs.getCurrentTabTag());
        push(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        assertTrue(hasNotify());
        push(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        // The opened notification starts HomeActivity from the application, marked with isNotify
        // true.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isNotify", false));
        // Delivers the intent to the running activity rather than starting a second one.
        controller.newIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("message", tabs.getCurrentTabTag());
        assertEquals(View.GONE, badge(controller.get()).getVisibility());
    }
}
