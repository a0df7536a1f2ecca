/*
 * Drives LoginActivity through its register, login, QQ and clause paths against the backend
 * reached through the inherited call helper, and checks both the screen and the stored account.
 * Form tests open a panel by clicking tvRegister or tvLogin, fill phone and password, and press
 * btnCommit. A successful path waits for the activity to finish and requires that the next started
 * intent targets HomeActivity. A failing path waits for its toast and asserts that PrefController
 * holds no account. setOnline switches the network state that the offline and QQ-failure tests
 * need.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.utils.PrefController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginActivityTest extends AppTestCase {

    /**
     * Clicks the panel before typing, so the title and commit button belong to that panel. The
     * activity is returned uncommitted, so the caller decides when to press btnCommit.
     */
    private LoginActivity openForm(int panel, String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(panel).performClick();
        type(login, phone, password);
        return login;
    }

    /**
     * Overwrites both fields on every call, so one activity can be reused for several attempts; an
     * empty string clears a field.
     */
    private static void type(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.etPhoneNum)).setText(phone);
        ((EditText) login.findViewById(R.id.etPwd)).setText(password);
    }

    /**
     * Waits on isFinishing instead of a fixed number of looper turns because the answer arrives
     * asynchronously. Only after that is the next started intent read, and it must name
     * HomeActivity.
     */
    private static void commitAndWaitForHome(final LoginActivity login) throws Exception {
        login.findViewById(R.id.btnCommit).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    @Test
    public void registersWithPhoneAndPasswordThenOpensHome() throws Exception {
        // The account is created through the form, and the phone stored with it must equal the one
        // typed.
        LoginActivity login = openForm(R.id.tvRegister, "13710010001", "secret1");
        assertEquals("手机注册", text(login, R.id.tvType));
        assertEquals("注册", text(login, R.id.btnCommit));
        commitAndWaitForHome(login);
        PrivateUserModel.UserResult account = PrefController.getAccount();
        assertEquals("13710010001", account.phone);
        // A direct login with the same phone and password must return the user_id that the form
        // stored, which proves the form created this server account.
        JSONObject again = new JSONObject(call("login", "username", "13710010001", "password", "secret1"));
        assertEquals(account.user_id, again.getJSONObject("result").getString("user_id"));
    }

    @Test
    public void registerFormRejectsBadInputAndShowsTheServersMessageForATakenPhone() throws Exception {
        // Registers 13710010002 directly through the API so that the last, valid attempt meets the
        // server's taken-phone answer.
        call("register", "username", "13710010002", "password", "123456", "device_type", "1", "device_token", "t");
        LoginActivity login = openForm(R.id.tvRegister, "", "123456");
        // The rejections run in a fixed order: empty phone, empty password, the ten-digit
        // 1371001000, then the five-character 12345. Each is refused with its own toast.
        login.findViewById(R.id.btnCommit).performClick();
        waitForToast("请输入手机号码");
        type(login, "13710010002", "");
        login.findViewById(R.id.btnCommit).performClick();
        waitForToast("请输入密码");
        type(login, "1371001000", "123456");
        login.findViewById(R.id.btnCommit).performClick();
        waitForToast("请输入正确的11位手机号");
        type(login, "13710010002", "12345");
        login.findViewById(R.id.btnCommit).performClick();
        waitForToast("请输入6位以上密码");
        // No dialog has been shown so far, so none of the four rejections opened the progress
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());
        type(login, "13710010002", "123456");
        login.findViewById(R.id.btnCommit).performClick();
        // Only valid input reaches the server, and its message is toasted. The activity stays open
        // and no account is stored.
        waitForToast("该手机号已注册");
        assertFalse(login.isFinishing());
        assertNull(PrefController.getAccount());
    }

    @Test
    public void logsInWithPhoneAndPasswordThenOpensHome() throws Exception {
        // The account is created through the API, so the form only exercises login. Its user_id is
        // later compared with the one PrefController stores.
        JSONObject user = new JSONObject(call("register", "username", "13710010003", "password", "secret3",
                "device_type", "1", "device_token", "t")).getJSONObject("result");
        LoginActivity login = openForm(R.id.tvLogin, "13710010003", "secret3");
        assertEquals("账号登录", text(login, R.id.tvType));
        assertEquals("登录", text(login, R.id.btnCommit));
        commitAndWaitForHome(login);
        assertEquals(user.getString("user_id"), PrefController.getAccount().user_id);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndBackReturnsToTheFirstPanel() throws Exception {
        call("register", "username", "13710010004", "password", "secret4", "device_type", "1", "device_token", "t");
        LoginActivity login = openForm(R.id.tvLogin, "13710010004", "wrong44");
        // wrong44 has seven characters and passes the six-character local check, so this rejection
        // comes from the server, not the form.
        login.findViewById(R.id.btnCommit).performClick();
        waitForToast("密码错误");
        assertNull(PrefController.getAccount());
        // Back on the login panel does not close the activity. It restores the first panel:
        // rlThird and llBottomBtn become visible, while the form llLoginAndRegister and ivBack are
        // gone.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlThird).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.llBottomBtn).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.llLoginAndRegister).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ivBack).getVisibility());
    }

    @Test
    public void logsInWithQQThenOpensHome() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.btnQQ).performClick();
        // The QQ path has no form, so the wait ends when an account is stored, not when the
        // activity finishes; finishing is asserted afterwards.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PrefController.getAccount() != null;
            }
        });
        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        PrivateUserModel.UserResult account = PrefController.getAccount();
        // The nickname is built from the openid: the prefix plus its first six characters, so an
        // openid starting ABCDEF gives QQ用户ABCDEF.
        assertEquals("QQ用户" + account.openid.substring(0, 6), account.nickname);
        assertEquals("qq", account.type);
        // profile/save sent with only the token returns the server's profile, and its nickname
        // must match, so the derived nickname reached the server.
        JSONObject profile = new JSONObject(call("profile/save", "auth_token", account.auth_token));
        assertEquals(account.nickname, profile.getJSONObject("result").getString("nickname"));
    }

    @Test
    public void aFailedQQLoginClosesTheDialogAndSaysSo() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.btnQQ).performClick();
        // Runs exactly one main-looper task so the QQ login has started but not finished. It then
        // sets an expired token on the object from geTencent() before the rest of the work runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        PrivateGroupApplication.geTencent().setAccessToken("expired", "0");
        waitForToast("登录失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clears recorded toasts so the second wait needs a new toast, not the one left from the
        // first failure.
        ShadowToast.reset();
        // Second failure, this time offline: same toast, the dialog closes, the activity stays and
        // no account is stored.
        setOnline(false);
        login.findViewById(R.id.btnQQ).performClick();
        waitForToast("登录失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertNull(PrefController.getAccount());
    }

    @Test
    public void theClauseOpensTheUserAgreement() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The clause link is reached from the register panel. The activity it opens must show the
        // agreement title and load the agreement URL in wvView.
        login.findViewById(R.id.tvRegister).performClick();
        login.findViewById(R.id.tvClause).performClick();
        UserAgreementActivity agreement = (UserAgreementActivity) next(login);
        assertEquals("用户协议", agreement.tvTitle.getText().toString());
        assertEquals("https://www.app-service.example/kuaiquan/api/app/1.0/service-agreement",
                shadowOf((WebView) agreement.findViewById(R.id.wvView)).getLastLoadedUrl());
    }

    @Test
    public void offlineARequestToastsAndTheFormRecovers() throws Exception {
        // Offline from the start, the register attempt toasts the network message and its progress
        // dialog closes.
        setOnline(false);
        LoginActivity login = openForm(R.id.tvRegister, "13710010005", "123456");
        login.findViewById(R.id.btnCommit).performClick();
        waitForToast("网络未连接，请检查您的网络");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertNull(PrefController.getAccount());
        // Back online, the same activity with the same typed fields commits successfully, so the
        // failed attempt left the form usable.
        setOnline(true);
        commitAndWaitForHome(login);
        assertEquals("13710010005", PrefController.getAccount().phone);
    }
}
