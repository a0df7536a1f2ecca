/*
 * Receives WeChat SDK callbacks for share and sign-in results. Each intent from onCreate or
 * onNewIntent goes to the app's IWXAPI, which calls onReq or onResp here. Share results show a
 * toast and close the activity. A successful sign-in starts three chained HTTP requests whose
 * replies reach onSuccess tagged 0, 1 and 2: exchange the code for a token, fetch the profile,
 * then post it to the backend login.
 */
package com.lz.keji.kq.support.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.WeakHashMap;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private void handleIntent(Intent intent) {
		// IWXAPI 是第三方app和微信通信的openapi接口
		PrivateGroupApplication.getIWXAPI().handleIntent(intent, this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initAction(true,R.mipmap.back,0,"微信授权");
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent, not the one that first started the
		// activity.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// Share responses are told apart by type; every other successful response is
				// treated as sign-in and cast to SendAuth.Resp for its one-time code.
				if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
					finish();
				} else {
					String code = ((SendAuth.Resp)resp).code;
					// The token reply arrives in onSuccess tagged 0.
					OKHttpClient.doGet("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret" +
							"=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code", this, 0);
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
				}
				// A cancelled sign-in closes without a toast; only shares show one.
				finish();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享失败");
				}
				finish();
				break;
			default:
				finish();
				break;
		}
	}

	/**
	 * Holds the token reply from step 0; steps 1 and 2 read openid and tokens from it, so they
	 * rely on step 0 having run first.
	 */
	private JSONObject userResult;

	@Override
	public void onSuccess(String result, int type) {
		super.onSuccess(result, type);
		try {
			switch (type) {
				case 0: {
					userResult = new JSONObject(result);
					// getString throws JSONException when access_token or openid is missing, and
					// the outer catch turns that into a failure toast and finish.
					OKHttpClient.doGet("https://api.weixin.qq.com/sns/userinfo?access_token=" + userResult.getString
							("access_token") + "&openid=" + userResult.getString("openid"), this, 1);
					break;
				}
				case 1: {
					try {
						WeakHashMap<String, Object> params = new WeakHashMap<>();
						JSONObject obj = new JSONObject(result);
						// login_type "0" and device_type "1" are sent as fixed values, and gender
						// comes from the profile's sex field.
						params.put("login_type","0");
						params.put("username",userResult.getString("openid"));
						params.put("nickname",obj.getString("nickname"));
						params.put("gender",obj.getString("sex"));
						params.put("avatar",obj.getString("headimgurl"));
						params.put("device_type","1");
						params.put("device_token",Utils.getDeviceId());
						// The backend reply comes back tagged 2.
						OKHttpClient.doPost("https://www.backend.example/app-service/api/app/1.0/login/third-party",params,this,2);
					} catch (Exception e) {
						ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
						finish();
						e.printStackTrace();
					}
					break;
				}
				case 2:{
					try{
						PrivateUserModel privateUserModel = GsonUtil.fromJson(result,PrivateUserModel.class);
						// Result code "0" means the backend accepted the login; the step 0 token
						// fields are then copied onto the account before it is stored.
						if(privateUserModel.getResult_code().equals("0")){
							privateUserModel.getResult().type = "wx";
							privateUserModel.getResult().openid = userResult.getString("openid");
							privateUserModel.getResult().expires_in = userResult.getString("expires_in");
							privateUserModel.getResult().access_token = userResult.getString("access_token");
							privateUserModel.getResult().refresh_token = userResult.getString("refresh_token");
							// optString gives an empty string when unionid is absent, while the
							// other getString calls throw into the catch below.
							privateUserModel.getResult().unionid = userResult.optString("unionid");
							PrefController.storageAccount(privateUserModel.getResult());
							Utils.setAliasAndTags();
						}else{
							ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,privateUserModel.getError().message);
						}
					}catch (Exception e){
						ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
						e.printStackTrace();
					}
					// Runs after both success and failure, so step 2 always closes the activity.
					finish();
					break;
				}
				default:{
					// Other tags are ignored and the activity stays open.
					break;
				}
			}
		} catch (Exception e) {
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "登录失败！");
			finish();
			e.printStackTrace();
		}
	}

}
