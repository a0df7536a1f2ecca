/*
 * Stand-in for the okhttputils library (com.lzy.okhttputils), which no registry serves. It hands
 * each request to okhttp3 and delivers the callbacks on the main thread. When the system property
 * "okhttputils.server" names an origin (e.g. http://127.0.0.1:8080), every request keeps its path
 * and query but goes to that origin; unset, the URL is used as given.
 */
package com.lzy.okhttputils;

import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    public static final String SERVER_PROPERTY = "okhttputils.server";

    private static final OkHttpClient client = new OkHttpClient();

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    /** The URL a request really goes to: the configured origin, if any, with the URL's path and query. */
    public static HttpUrl resolve(String url) {
        HttpUrl target = HttpUrl.get(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return target;
        }
        HttpUrl origin = HttpUrl.get(server);
        return target.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build();
    }
}
