/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves: receives the answer of
 * a login, user-info or share call, on the main thread.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
