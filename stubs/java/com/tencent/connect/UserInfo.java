/*
 * Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves: the signed-in
 * user's profile. QQ's service can't be had here, so the profile is derived from the openid: a
 * nickname carrying its first characters, a gender from its last digit, and no avatar (QQ's
 * picture servers can't be reached either). Answers on the main thread.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!token.isSessionValid()) {
                    listener.onError(new UiError(100030, "未登录或登录已过期", null));
                    return;
                }
                String openId = token.getOpenId();
                JSONObject info = new JSONObject();
                try {
                    info.put("ret", 0);
                    info.put("nickname", "QQ用户" + openId.substring(0, 6));
                    info.put("gender", Character.digit(openId.charAt(openId.length() - 1), 16) % 2 == 0 ? "女" : "男");
                    info.put("figureurl_qq_2", "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(info);
            }
        });
    }
}
