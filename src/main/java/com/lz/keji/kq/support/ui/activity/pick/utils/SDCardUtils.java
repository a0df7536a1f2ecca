/*
 * Checks whether external storage is mounted and creates a folder there on demand, reporting the
 * outcome as a boolean.
 */
package com.lz.keji.kq.support.ui.activity.pick.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * SD卡基础工具类
 *
 */
public class SDCardUtils {

    /**
     * 验证SD卡是否存在
     *
     * @return true or false
     */
    public static boolean isSDCardMounted() {
        // Only the fully mounted state counts, so read-only media returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * @desc 创建文件夹
     */
    public static boolean createFolder(String folderPath) throws IOException {
        boolean isSuccess = true;
        // Without mounted storage, no folder is created and false is returned.
        if (!isSDCardMounted()) {
            isSuccess = false;
        } else {
            File folder = new File(folderPath);
            // An existing path returns true unchanged; mkdirs also creates any missing parent
            // folders.
            if (!folder.exists()) {
                isSuccess = folder.mkdirs();
            }
        }
        return isSuccess;
    }
}
