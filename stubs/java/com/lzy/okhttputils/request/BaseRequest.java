/*
 * Stand-in for the okhttputils library (com.lzy.okhttputils), which no registry serves: what GET
 * and POST requests share — the URL, the timeouts, and sending through okhttp3 with the answer
 * posted to the main thread.
 */
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest {

    protected final String url;
    protected long connTimeOut = 10 * 1000;
    protected long readTimeOut = 10 * 1000;

    protected BaseRequest(String url) {
        this.url = url;
    }

    protected abstract Request buildRequest(HttpUrl httpUrl);

    public void execute(final StringCallback callback) {
        OkHttpClient client = OkHttpUtils.getOkHttpClient().newBuilder()
                .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Unlike the library, the URL first goes through OkHttpUtils.resolve, so when the
        // okhttputils.server system property is set the request goes to that origin instead.
        client.newCall(buildRequest(OkHttpUtils.resolve(url))).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (final IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                final String text = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onSuccess(text, call, response);
                        } else {
                            callback.onError(call, response, new IOException("HTTP " + response.code() + ": " + text));
                        }
                    }
                });
            }
        });
    }
}
