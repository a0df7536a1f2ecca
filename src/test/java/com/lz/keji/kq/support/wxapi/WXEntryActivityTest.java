/*
 * Runs WeChat sign-in end to end. A fake installed WeChat package lets the login button send its
 * auth request, and the test answers as WeChat with a SendAuth response. WXEntryActivity handles
 * that answer and signs in against the backend, and the login screen, once brought back, moves on
 * to Home. The order matters: the package is installed before the click, the login activity is
 * stopped before the answer, and it is resumed only after the entry activity finishes.
 */
package com.lz.keji.kq.support.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.HomeActivity;
import com.lz.keji.kq.support.ui.activity.LoginActivity;
import com.lz.keji.kq.support.utils.PrefController;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

public class WXEntryActivityTest extends AppTestCase {

    @Test
    public void weChatGetsTheAuthRequestAndItsAnswerLogsInThenHomeOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WeChat as installed: the SDK only talks to a com.tencent.mm signed with WeChat's certificate
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(
                (String) ReflectionHelpers.getStaticField(
                        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weChat);

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(R.id.btnWeChat).performClick();
        // The request leaves as an activity intent aimed at the WeChat package, with the SendAuth
        // request in its extras.
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wx_login", req.state);
        // Stopped, as it would be while WeChat is in front.
        controller.pause().stop();

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        resp.state = req.state;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = answer;
        // Sent through a context for com.tencent.mm; true means it went out, and the activity
        // intent it starts is what launches WXEntryActivity below.
        assertTrue(MMessageActV2.send(app.createPackageContext("com.tencent.mm", 0), args));
        final WXEntryActivity entry = start(WXEntryActivity.class, shadowOf(app).getNextStartedActivity());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return entry.isFinishing();
            }
        });
        PrivateUserModel.UserResult account = PrefController.getAccount();
        assertEquals("wx", account.type);
        // The backend's WeChat user info gives nicknames that start with 微信用户.
        assertTrue(account.nickname.startsWith("微信用户"));
        JSONObject same = new JSONObject(call("login/third-party", "login_type", "0", "username", account.openid));
        // The backend keys third-party accounts by login type and openid, so a second login with
        // login_type 0 and the same openid returns the account created during sign-in.
        assertEquals(account.user_id, same.getJSONObject("result").getString("user_id"));

        controller.restart().start().resume();
        // With an account stored, the resumed login activity finishes and starts Home.
        assertTrue(controller.get().isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }
}
