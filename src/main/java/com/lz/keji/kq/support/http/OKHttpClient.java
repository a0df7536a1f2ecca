/*
 * Sends the app's HTTP requests and reports each outcome to the caller. doPost and doGet first
 * check connectivity, then send through OkHttpUtils. They pass the body or the error to a
 * PrivateStringCallBack together with the caller's int type, so one callback can tell several
 * requests apart. downLoadApk streams a file into Contants.PRIVATE_PATH on a separate
 * OkHttpClient. It reports through the Handler's message what codes: 0 to 100 for progress, -100
 * for no network and -10 for a failure.
 */
package com.lz.keji.kq.support.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.keji.kq.support.Contants;
import com.lz.keji.kq.support.interfaces.PrivateStringCallBack;
import com.lz.keji.kq.support.utils.LogUtil;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKHttpClient {
	
	private static LogUtil myLog = new LogUtil("OKHttpClient");
	
	/**
	 * The caller's map is changed: auth_token is added to it whenever a user is logged in.
	 */
	public static void doPost(final String url, final Map<String, Object> map, final PrivateStringCallBack callback, final int type) {
		if(!Utils.isNetworkConnected()) {  
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "网络未连接，请检查您的网络");
			// With no network, onError gets a bare Exception at once, before this method returns.
			callback.onError(new Exception(), type);
		} else {
			if(Utils.checkLogin()) {
				map.put("auth_token", PrefController.getAccount().auth_token);
			}
			try {
				PostRequest postRequest = OkHttpUtils.post(url);
				// 60 * 1000 ms is 60 seconds, for connecting and for reading.
				postRequest.connTimeOut(60 * 1000);
				postRequest.readTimeOut(60 * 1000);
				// Only File, String, Integer and Boolean values become parameters; values of other
				// types, for example Long, are not sent.
				for(String key : map.keySet()) {
					Object oj = map.get(key);
					if(oj instanceof File) {
						postRequest.params(key, (File) oj);
					}
					else if(oj instanceof String) {
						postRequest.params(key, (String) oj);
					}
					else if(oj instanceof Integer) {
						postRequest.params(key, (Integer) oj);
					} else if(oj instanceof Boolean) {
						postRequest.params(key, (Boolean) oj);
					} 
				}
				postRequest.execute(new StringCallback() {

					@Override
					public void onSuccess(String s, Call call, Response response) {
						myLog.i(s);
						callback.onSuccess(s, type);
					}

					@Override
					public void onError(Call call, Response response, Exception e) {
						// A timeout also shows a toast; every error is logged and then forwarded
						// with the original type.
						if (e instanceof SocketTimeoutException) {
							ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "链接超时，请重试");
						}
						myLog.e(e);
						callback.onError(e, type);
					}
					
				});
				Gson gson = new Gson();
				// the auth token is kept out of the log
				WeakHashMap<String, Object> logMap = new WeakHashMap<String, Object>(map);
				logMap.remove("auth_token");
				String jsonStr = gson.toJson(logMap);
				myLog.i("=========>> " + jsonStr );
			} catch (Exception e) {
				// If the request fails while it is being built, the error is only logged and the
				// callback is never called.
				myLog.e(e);
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Unlike doPost, this sets no token or timeouts and forwards errors without logging or a
	 * toast.
	 */
	public static void doGet(String url, final PrivateStringCallBack callback, final int type) {
		if(!Utils.isNetworkConnected()) {
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "网络未连接，请检查您的网络");
			callback.onError(new Exception(), type);
		}
		else {
			OkHttpUtils.get(url).execute(new StringCallback() {
				@Override
				public void onSuccess(String s, Call call, Response response) {
					myLog.i(s);
					callback.onSuccess(s, type);
				}

				@Override
				public void onError(Call call, Response response, Exception e) {
					callback.onError(e, type);
				}
				
			});
		}
	}

	public static void downLoadApk(final String apkUrl, final String apkName, final Handler handler) {
		if (!Utils.isNetworkConnected()) {
			Message msg = handler.obtainMessage();
			msg.what = -100;
			handler.sendMessage(msg);
		} else {
			Request request = new Request.Builder().url(apkUrl).build();
			File dir = new File(Contants.PRIVATE_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A fresh client is made for each download, independent of the settings used by
			// OkHttpUtils.
			Call call = new OkHttpClient().newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "下载出错，重新下载中...");
					// onFailure sends -10 directly, while the catch path below posts to the
					// handler's thread first.
					handler.sendEmptyMessage(-10);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					InputStream is = null;
					byte[] buf = new byte[2048];
					int len = 0;
					FileOutputStream fos = null;
					try {
						// A non-2xx status is treated like a read failure, so it also ends with
						// -10.
						if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
						is = response.body().byteStream();
						long total = response.body().contentLength();
						// Each download overwrites any earlier file with the same name.
						File file = new File(Contants.PRIVATE_PATH, apkName + ".apk");
						fos = new FileOutputStream(file);
						long sum = 0;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							sum += len;
							// For example, 1024 bytes read out of 4096 gives progress 25.
							int progress = (int) (sum * 1.0f / total * 100);
							Log.d("h_bl", "progress=" + progress);
							Message msg = handler.obtainMessage();
							msg.what = progress;
							handler.sendMessage(msg);
						}
						fos.flush();
					} catch (final Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "下载出错，重新下载中...");
								Message msg = handler.obtainMessage();
								msg.what = -10;
								handler.sendMessage(msg);
							}
						});
					} finally {
						// Both streams are closed quietly, whether the download finished or
						// failed.
						if (is != null)
							try {
								is.close();
							} catch (IOException e) {
							}
						if (fos != null)
							try {
								fos.close();
							} catch (IOException e) {
							}
					}
				}
			});
		}
	}

}
