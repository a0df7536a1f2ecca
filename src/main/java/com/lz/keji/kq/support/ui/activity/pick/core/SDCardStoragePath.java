/*
 * Builds fixed folder paths under the external storage root, computed once when the class is first
 * loaded.
 */
package com.lz.keji.kq.support.ui.activity.pick.core;

import android.os.Environment;

/**
 * Function:Constants
 * 内置图片存放路径
 */
public class SDCardStoragePath {
    // SD卡路径
    private static final String DEFAULT_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * 本地数据路径
     **/
    public final static String DEFAULT_FOLDER_PATH = DEFAULT_ROOT + "/imageSelect";
    /**
     * Nested inside the default folder, so one mkdirs call on this path also creates its parent.
     */
    public final static String DEFAULT_IMAGE_CACHE_PATH = DEFAULT_FOLDER_PATH + "/ImgCache";
}
