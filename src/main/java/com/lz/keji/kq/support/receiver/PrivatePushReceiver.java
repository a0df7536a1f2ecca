/*
 * Handles JPush broadcasts by their action. A received notification or custom message sets the
 * hasNotify flag in the PrivateCache preferences. A custom message also calls
 * HomeActivity.showPoint and posts a local notification built from its text. Opening a
 * notification starts HomeActivity. Both the posted notification and the open path launch
 * HomeActivity with the extra isNotify set to true.
 */
package com.lz.keji.kq.support.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.ui.activity.HomeActivity;
import com.lz.keji.kq.support.utils.PrefController;

public class PrivatePushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Each branch compares the intent action with a JPush constant; the rich push and
        // connection change actions are ignored.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED
                .equals(intent.getAction())) {
            processCustomeMessage(bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED
                .equals(intent.getAction())) {
            // commit writes the flag synchronously, so a read right after this broadcast already
            // sees it.
            PrefController.sharedPref("PrivateCache").edit().putBoolean("hasNotify", true).commit();
            int ntfId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED
                .equals(intent.getAction())) {
            openNotification(context, bundle);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK
                .equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
                .getAction())) {
        }
    }

    // 处理自定义消息
    private void processCustomeMessage(Bundle bundle) {
        // Same flag as for a received notification, so both kinds of push mark that something new
        // arrived.
        PrefController.sharedPref("PrivateCache").edit().putBoolean("hasNotify", true).commit();
        HomeActivity.showPoint();
        // The empty default keeps msg non-null for split. An empty payload splits into one empty
        // part and gives an empty title and empty text.
        String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE, "");
        String msgTitle = "";
        // Expects "type|text", e.g. "0|hello" gives the verification title and text "hello". A
        // payload without "|" is shown whole.
        String[] arr = msg.split("\\|");
        // The type part is trimmed first, so " 0 |hi" also gets the title; any other type leaves
        // the title empty.
        if (arr[0].trim().equals("0")) {
            msgTitle = "验证消息";//有新信息来
        }
        // Only the text between the first and second "|" is kept: "0|a|b" shows "a".
        msg = arr.length > 1 ? arr[1] : msg;
        Intent resultIntent = new Intent(
                PrivateGroupApplication.getPrivateContext(), HomeActivity.class);
        resultIntent.putExtra("isNotify", true);
        PendingIntent pIntent = PendingIntent.getActivity(
                PrivateGroupApplication.getPrivateContext(), 0, resultIntent,
                16);
        NotificationManager mNotificationManager = (NotificationManager) PrivateGroupApplication
                .getPrivateContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                PrivateGroupApplication.getPrivateContext());
        mBuilder.setContentTitle(msgTitle)// 设置通知栏标题
                .setContentText(msg)
                .setContentIntent(pIntent).setTicker("订单提醒") // 通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
                .setPriority(Notification.PRIORITY_MAX) // 设置该通知优先级
                .setOngoing(false)// ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setDefaults(Notification.DEFAULT_SOUND)// 使用用户默认设置的通知声音
                .setVibrate(new long[]{0, 300, 200, 300}) // 震动周期：静止0 震动300 静止200 震动300
                .setSmallIcon(R.mipmap.ic_launcher);
        // The notification is built here and then marked to cancel itself when tapped.
        Notification noti = mBuilder.build();
        // 让用户点击后自动删除notification
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // The current time cast to int is the notification ID, so notifications posted in
        // different milliseconds get different IDs and do not replace one another.
        mNotificationManager.notify((int) System.currentTimeMillis(), noti);
    }

    // 打开通知
    private void openNotification(Context context, Bundle bundle) {
        try {
            Intent resultIntent = new Intent(PrivateGroupApplication.getPrivateContext(), HomeActivity.class);
            resultIntent.putExtra("isNotify", true);
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver's
            // context, not from an Activity.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(resultIntent);
        } catch (Exception e) {
            // A failed start is printed and not thrown out of the receiver.
            e.printStackTrace();
        }
    }
}
