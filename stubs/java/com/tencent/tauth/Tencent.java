/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. QQ's sign-in and share
 * service can't be had here, so login signs this device in at once: it answers, on the main thread
 * and through handleResultData as an auth activity's result would be, with an openid derived from
 * the app id and the device, an access token derived from that openid (so the sign-in stand-in
 * on the backend maps the device to one QQ account) and its lifetime. Shares answer onComplete.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tencent {

    /** Extra of a login answer Intent: the answer as JSON text. */
    public static final String KEY_RESPONSE = "key_response";
    /** Lifetime of an access token, in seconds (90 days). */
    private static final long TOKEN_LIFETIME = 90L * 24 * 3600;

    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.context = context.getApplicationContext();
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            String openId = hex(md5(token.getAppId() + ":" + context.getPackageName() + ":" + deviceId));
            answer.put("openid", openId);
            answer.put("access_token", hex(md5("token:" + openId)));
            answer.put("expires_in", TOKEN_LIFETIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final Intent result = new Intent().putExtra(KEY_RESPONSE, answer.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleResultData(result, listener);
            }
        });
    }

    /** Hands a login answer to the listener; false when the Intent holds none. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null || !data.hasExtra(KEY_RESPONSE)) {
            return false;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra(KEY_RESPONSE)));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "登录结果无法解析", e.getMessage()));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerShare(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerShare(listener);
    }

    private void answerShare(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = new JSONObject();
                try {
                    answer.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(answer);
            }
        });
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
