/*
 * Loads images through the Universal Image Loader singleton and always posts the work to the main
 * looper, so callers may be on any thread. One overload fetches an image for a listener. The
 * others display into an ImageView, first reading a traffic-saving flag stored in PRIVATE_CACHE to
 * decide whether to show the failure icon without loading anything.
 */
package com.lz.keji.kq.support.utils;

import android.os.Handler;
import android.widget.ImageView;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 处理图片加载的类
 */
public class PrivateImageLoader {

    /**
     * Key of the Boolean flag in PRIVATE_CACHE read below; the flag is treated as false when
     * absent.
     */
    public static String PROVINCIAL_TRAFFIC = "provincial_traffic";

    /**
     * 加载图片到ImageView
     *
     * @param url
     * @param imageView
     * @param failedIcon
     */
    public static void getInstance(String url, ImageView imageView,
                                   int failedIcon) {
        // Delegates with a null listener.
        getInstance(url, imageView, failedIcon, null);
    }

    /**
     * 在主线程加载图片，结果通过监听回调
     *
     * @param url
     * @param imageListener
     */
    public static void getInstance(final String url,
                                   final ImageLoadingListener imageListener) {
        // The try covers only building the Handler and posting to it; exceptions thrown later
        // inside run are not caught here.
        try {
            new Handler(PrivateGroupApplication.getPrivateContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader
                            .loadImage(url, Utils.getImageOptions(0), imageListener);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 在主线程加载图片到ImageView
     *
     * @param url
     * @param imageView
     * @param failedIcon
     * @param imageListener
     */
    public static void getInstance(final String url, final ImageView imageView,
                                   final int failedIcon, final ImageLoadingListener imageListener) {
        try {
            new Handler(PrivateGroupApplication.getPrivateContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // 省流量模式下，未缓存的图片直接显示默认图（头像除外）
                    if (PrefController.sharedPref(PrefController.PRIVATE_CACHE).getBoolean(PROVINCIAL_TRAFFIC,
                            false)) {

                        // Checking whether the disk-cache file for url exists tells whether it was
                        // downloaded before. For example, with the flag on and no cached file, any
                        // non-avatar icon is shown as failedIcon and the method returns.
                        if (!ImageLoader.getInstance().getDiscCache().get(url).exists()) {
                            // When failedIcon is the avatar icon, loading goes ahead even without
                            // a cache hit.
                            if (failedIcon != R.mipmap.ic_avatar) {
                                imageView.setImageResource(failedIcon);
                                return;
                            }

                        }

                    }
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // failedIcon is passed into the display options built by
                    // Utils.getImageOptions.
                    imageLoader
                            .displayImage(url, imageView, Utils.getImageOptions(failedIcon), imageListener);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
