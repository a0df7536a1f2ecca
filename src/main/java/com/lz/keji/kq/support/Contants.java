package com.lz.keji.kq.support;

import android.os.Environment;

/**
 * 常量
 */
public class Contants {

    /**
     * 应用在外部存储上的文件夹（下载的安装包等），清除缓存时一并删除
     */
    public static final String PRIVATE_PATH = Environment.getExternalStorageDirectory() + "/kuaiquan/";
}
