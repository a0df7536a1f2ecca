package com.lz.keji.kq.support.utils;

import android.net.Uri;

import com.jph.takephoto.app.TakePhoto;
import com.lz.keji.kq.support.Contants;

import java.io.File;

/**
 * 选图入口：从相册选或用相机拍
 */
public class CustomHelper {

    /**
     * @param takePhoto   结果回到它的 TakeResultListener
     * @param limit       相册最多选几张
     * @param fromGallery true 从相册选择，false 拍照
     */
    public static void onClick(TakePhoto takePhoto, int limit, boolean fromGallery) {
        if (fromGallery) {
            takePhoto.onPickMultiple(limit);
        } else {
            // The camera app writes the picture into this file, so it lies on external storage.
            File file = new File(Contants.PRIVATE_PATH, "temp/" + System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            takePhoto.onPickFromCapture(Uri.fromFile(file));
        }
    }
}
