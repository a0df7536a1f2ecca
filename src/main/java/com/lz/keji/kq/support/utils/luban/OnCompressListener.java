package com.lz.keji.kq.support.utils.luban;

import java.io.File;

/**
 * 回调监听
 */

public interface OnCompressListener {

    /**
     * 开始
     */
    public void onStart();

    /**
     * 成功，回调file
     *
     * @param file
     */
    public void onSuccess(File file);

    /**
     * 遇到问题
     *
     * @param e
     */
    public void onError(Throwable e);
}
