/*
 * Runs the app's sign-in screen, which first offers WeChat and QQ sign-in and can switch to a
 * phone-and-password form used for either login or registration. The form path checks the input,
 * posts it, and handles the reply in onSuccess under request code 0. The QQ path is a chain of
 * callbacks: the QQ SDK returns a token to onComplete, the profile is fetched, then the unionid is
 * read from the QQ graph service, and finally the server's third-party login is called. The field
 * status picks which endpoint the form posts to, and userInfo collects data across the QQ chain.
 * useLogin decides whether a successful sign-in opens HomeActivity or only closes this screen.
 */
package com.lz.keji.kq.support.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.StringHelper;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The activity itself is the QQ SDK listener. Its onSuccess and onError overloads that take a
 * request code override BaseActivity methods, and they receive replies to the form post, because
 * the activity passes itself to OKHttpClient.
 */
public class LoginActivity extends BaseActivity implements IUiListener {
    private RelativeLayout rlTopBg, rlThird;
    private ImageView ivBack;
    private Button btnWeChat, btnQQ, btnCommit;
    private LinearLayout llLoginAndRegister, llRegisterBottom, llBottomBtn;
    private TextView tvType, tvLogin, tvRegister, tvClause;
    private EditText etPhoneNum, etPwd;
    /**
     * 0 shows the third-party view, 1 the login form and 2 the register form. On submit, only the
     * value 1 selects the login endpoint.
     */
    private int status = 0;
    /**
     * When true, a successful sign-in only finishes this activity and returns to the caller,
     * without opening HomeActivity.
     */
    private boolean useLogin = false;
    /**
     * Created fresh for each QQ sign-in and filled step by step by the nested callbacks. Its
     * openid, token and expiry are later copied onto the server's user record.
     */
    private PrivateUserModel.UserResult userInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useLogin = getIntent().getBooleanExtra("useLogin", false);
        noAction();
        init();
    }

    private void init() {
        // The view is inflated without a parent and handed to addToBase instead of setContentView.
        // All views are looked up on this inflated tree.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_login, null);
        rlTopBg = (RelativeLayout) view.findViewById(R.id.rlTopBg);
        rlThird = (RelativeLayout) view.findViewById(R.id.rlThird);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        btnWeChat = (Button) view.findViewById(R.id.btnWeChat);
        btnQQ = (Button) view.findViewById(R.id.btnQQ);
        llLoginAndRegister = (LinearLayout) view.findViewById(R.id.llLoginAndRegister);
        tvType = (TextView) view.findViewById(R.id.tvType);
        tvLogin = (TextView) view.findViewById(R.id.tvLogin);
        tvRegister = (TextView) view.findViewById(R.id.tvRegister);
        etPhoneNum = (EditText) view.findViewById(R.id.etPhoneNum);
        etPwd = (EditText) view.findViewById(R.id.etPwd);
        btnCommit = (Button) view.findViewById(R.id.btnCommit);
        llRegisterBottom = (LinearLayout) view.findViewById(R.id.llRegisterBottom);
        tvClause = (TextView) view.findViewById(R.id.tvClause);
        llBottomBtn = (LinearLayout) view.findViewById(R.id.llBottomBtn);
        addToBase(view);

        // Sets the banner height to 37.3% of the first value from Utils.getDensity. For example,
        // 1080 gives (int) 402.84 = 402.
        rlTopBg.getLayoutParams().height = (int) (Utils.getDensity(this)[0] * 0.373);
        // Paint.setFlags replaces the paint's flag set, leaving only the underline flag to style
        // the agreement link.
        tvClause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Each of these clicks goes to onClick. setOnClickListener(this) compiles only because
        // BaseActivity supplies the View.OnClickListener type.
        ivBack.setOnClickListener(this);
        btnWeChat.setOnClickListener(this);
        btnQQ.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvClause.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a sign-in that completed while this screen was paused also
        // closes it, for example when returning from another app.
        if (Utils.checkLogin()) {
            if (!useLogin)
                startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // Returns to state 0: third-party buttons shown, form hidden and back arrow
                // hidden.
                status = 0;
                rlThird.setVisibility(View.VISIBLE);
                llLoginAndRegister.setVisibility(View.GONE);
                llBottomBtn.setVisibility(View.VISIBLE);
                ivBack.setVisibility(View.GONE);
                break;
            case R.id.btnWeChat:
                // Sends a WeChat auth request asking for the userinfo scope, tagged with a state
                // string. This activity only sends the request.
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wx_login";
                PrivateGroupApplication.getIWXAPI().sendReq(req);
                break;
            case R.id.btnQQ:
                // Starts QQ sign-in with scope "all". The result comes back through
                // onActivityResult and then to this activity's onComplete, onError or onCancel.
                PrivateGroupApplication.geTencent().login(this, "all", this);
                break;
            case R.id.tvLogin:
                // Login and register share one form. Only the title, the button text and status
                // differ.
                status = 1;
                tvType.setText("账号登录");
                btnCommit.setText("登录");
                rlThird.setVisibility(View.GONE);
                llLoginAndRegister.setVisibility(View.VISIBLE);
                llBottomBtn.setVisibility(View.GONE);
                ivBack.setVisibility(View.VISIBLE);
                break;
            case R.id.tvRegister:
                status = 2;
                tvType.setText("手机注册");
                btnCommit.setText("注册");
                rlThird.setVisibility(View.GONE);
                llLoginAndRegister.setVisibility(View.VISIBLE);
                llBottomBtn.setVisibility(View.GONE);
                ivBack.setVisibility(View.VISIBLE);
                break;
            case R.id.btnCommit:
                // Checks run in this order: empty phone, empty password, phone format, password
                // length. The first failure shows a toast and stops without a request. For
                // example, "12345" with password "abc" gets the phone-format message, not the
                // length message.
                final String phoneNum = etPhoneNum.getText().toString();
                final String pwdStr = etPwd.getText().toString();
                if (StringUtils.isEmpty(phoneNum)) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入手机号码");
                    return;
                }
                if (StringUtils.isEmpty(pwdStr)) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入密码");
                    return;
                }
                if (!StringHelper.getInstance().isPhoneNumber(phoneNum, true)) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入正确的11位手机号");
                    return;
                }
                // Counts characters. A 6-character password passes and a 5-character one is
                // rejected.
                if (pwdStr.length() < 6) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "请输入6位以上密码");
                    return;
                }
                // The dialog is closed in onSuccess, case 0.
                showProgressDialog();
                WeakHashMap<String, Object> params = new WeakHashMap<>();
                params.put("username", phoneNum);
                params.put("password", pwdStr);
                // Sent as an int here, while the QQ path sends the string "1".
                params.put("device_type", 1);
                params.put("device_token", Utils.getDeviceId());
                String url;
                // Any status other than 1 posts to the registration endpoint.
                if (status == 1)
                    url = "https://api.app-server.example/kuaiquan/api/app/1.0/login";
                else
                    url = "https://api.app-server.example/kuaiquan/api/app/1.0/register";
                // Request code 0 is the case that onSuccess handles.
                OKHttpClient.doPost(url, params, this, 0);
                break;
            case R.id.tvClause:
                startActivity(new Intent(this, UserAgreementActivity.class));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back key in form mode, when the back arrow is visible, goes back to the third-party view
        // through the same click path as the arrow. Otherwise the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ivBack.getVisibility() == View.VISIBLE)
                ivBack.performClick();
            else
                finish();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        // Only request code 0, the form submit, is handled. Other codes are ignored.
        switch (requestCode) {
            case 0:
                try {
                    // The dialog is closed before parsing, so it closes even if the reply cannot
                    // be parsed.
                    dismissProgressDialog();
                    PrivateUserModel userModel = GsonUtil.fromJson(result, PrivateUserModel.class);
                    // A result_code of "0" means success: the account is stored and alias and tags
                    // are set before leaving. Any other code shows the server's error message.
                    if (userModel.getResult_code().equals("0")) {
                        PrefController.storageAccount(userModel.getResult());
                        Utils.setAliasAndTags();
                        if (!useLogin)
                            startActivity(new Intent(this, HomeActivity.class));
                        finish();
                    } else {
                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, userModel.getError().message);
                    }
                } catch (Exception e) {
                    // A malformed reply is only printed, and the user stays on the form.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        try {
            // Passes the QQ SDK's activity result to this listener so its callbacks fire.
            // Exceptions are only printed.
            Tencent.handleResultData(data, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception e, int requestCode) {
        // Network failures of the form post are left to BaseActivity.
        super.onError(e, requestCode);
    }

    @Override
    public void onComplete(Object response) {
        // The dialog stays up across the three nested requests. Each branch that stops the chain
        // closes it, except the outer catch, the empty-profile case and the inner parse failure.
        showProgressDialog();
        // An instance of the inner class UserResult needs an enclosing PrivateUserModel, so a
        // throwaway one is created.
        userInfo = new PrivateUserModel().new UserResult();
        try {
            // If openid, access_token or expires_in is missing, getString throws, the outer catch
            // only prints it, and no further request is made.
            JSONObject jObject = new JSONObject(response.toString());
            String openid = jObject.getString("openid");
            String access_token = jObject.getString("access_token");
            String expires_in = jObject.getString("expires_in");
            userInfo.openid = openid;
            userInfo.access_token = access_token;
            userInfo.expires_in = expires_in;
            // The openid and token are set on the shared Tencent instance so the QQToken it
            // returns is authorised for the profile request.
            PrivateGroupApplication.geTencent().setOpenId(openid);
            PrivateGroupApplication.geTencent().setAccessToken(access_token, expires_in);
            QQToken qToken = PrivateGroupApplication.geTencent().getQQToken();
            UserInfo info = new UserInfo(getApplicationContext(), qToken);
            info.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object arg0) {
                    // A null or empty profile reply ends the chain here, with no toast.
                    if (arg0 != null && !arg0.toString().isEmpty()) {
                        try {
                            // The reply is parsed again for each field. If one key is missing, the
                            // fields after it stay unset, but the flow still goes on to the
                            // unionid request.
                            userInfo.avatar = new JSONObject(arg0.toString()).getString("figureurl_qq_2");
                            userInfo.nickname = new JSONObject(arg0.toString()).getString("nickname");
                            userInfo.gender = new JSONObject(arg0.toString()).getString("gender");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // the response is JSONP, the callback wrapper is stripped below
                        OKHttpClient.doGet("https://graph.qq.com/oauth2.0/me?access_token=" + userInfo.access_token + "&unionid=1",
                                new PrivateStringCallBack() {
                                    @Override
                                    public void onSuccess(String result, int requestCode) {
                                        // Removes the JSONP wrapper. For example, `callback(
                                        // {"unionid":"u"} );` becomes ` {"unionid":"u"} `, which
                                        // Utils.toJson then parses.
                                        String resultStr = result.replace("callback(", "").replace(");", "");
                                        try {
                                            JSONObject qJson = Utils.toJson(resultStr);
                                            userInfo.type = "qq";
                                            WeakHashMap<String, Object> params = new WeakHashMap<>();
                                            // All values in this third-party request are strings,
                                            // including login_type and device_type.
                                            params.put("login_type", "1");
                                            // The QQ unionid is used as the account name on the
                                            // server.
                                            params.put("username", qJson.getString("unionid"));
                                            params.put("nickname", userInfo.nickname);
                                            params.put("gender", userInfo.gender);
                                            params.put("avatar", userInfo.avatar);
                                            params.put("device_type", "1");
                                            params.put("device_token", Utils.getDeviceId());
                                            OKHttpClient.doPost("https://api.app-server.example/kuaiquan/api/app/1.0/login/third-party", params, new PrivateStringCallBack() {
                                                @Override
                                                public void onSuccess(String result, int requestCode) {
                                                    dismissProgressDialog();
                                                    try {
                                                        PrivateUserModel user = GsonUtil.fromJson(result, PrivateUserModel.class);
                                                        if (user.getResult_code().equals("0")) {
                                                            // The server's record does not carry the QQ session,
                                                            // so type, openid, expiry and token are copied onto
                                                            // it before it is stored.
                                                            user.getResult().type = "qq";
                                                            user.getResult().openid = userInfo.openid;
                                                            user.getResult().expires_in = userInfo.expires_in;
                                                            user.getResult().access_token = userInfo.access_token;
                                                            PrefController.storageAccount(user.getResult());
                                                            Utils.setAliasAndTags();
                                                            if (!useLogin)
                                                                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                                            finish();
                                                        } else
                                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, user.getError().message);
                                                    } catch (Exception e) {
                                                        // Reached if the reply cannot be parsed or has no
                                                        // result or error object.
                                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e, int requestCode) {
                                                    dismissProgressDialog();
                                                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
                                                    e.printStackTrace();
                                                }
                                            }, 0);
                                        } catch (Exception e) {
                                            // Reached if the unionid reply cannot be parsed or has
                                            // no unionid key. The dialog is closed here so the
                                            // screen does not stay blocked.
                                            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败");
                                            dismissProgressDialog();
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e, int requestCode) {
                                        dismissProgressDialog();
                                        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
                                    }
                                }, 0);
                    }
                }

                @Override
                public void onError(UiError ui) {
                    dismissProgressDialog();
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
                }

                @Override
                public void onCancel() {
                    dismissProgressDialog();
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已取消");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(UiError uiError) {
        // Fails before onComplete, so no progress dialog is open yet. Only a toast is shown.
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
    }

    @Override
    public void onCancel() {
        // The user cancelled the QQ sign-in screen. No dialog is open yet, so only the cancel
        // toast is shown.
        ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "已取消");
    }
}
