/*
 * Success and error callback pair; type lets one listener tell requests apart.
 */
package com.lz.keji.kq.support.interfaces;

public interface PrivateStringCallBack {
    void onSuccess(String str, int type);

    void onError(Exception e, int type);
}
