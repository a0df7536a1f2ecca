/*
 * Stand-in for the okhttputils library (com.lzy.okhttputils), which no registry serves: the
 * callback that receives a response body as text. Both methods are called on the main thread.
 */
package com.lzy.okhttputils.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {

    /** A 2xx response with its body. */
    public abstract void onSuccess(String s, Call call, Response response);

    /** A failed call (response is null) or a non-2xx response. */
    public abstract void onError(Call call, Response response, Exception e);
}
