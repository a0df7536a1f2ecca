/*
 * Stand-in for the okhttputils library (com.lzy.okhttputils), which no registry serves: a GET of
 * the URL as given (after the server redirection in OkHttpUtils).
 */
package com.lzy.okhttputils.request;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends BaseRequest {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request buildRequest(HttpUrl httpUrl) {
        return new Request.Builder().url(httpUrl).get().build();
    }
}
