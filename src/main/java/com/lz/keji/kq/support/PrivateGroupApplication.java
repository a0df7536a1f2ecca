/*
 * Sets up the app's shared services once when the process starts and hands them out through static
 * getters: the application context, the image loader with its disk cache, push, the WeChat and QQ
 * API objects, the SQLHelper and the response cache placed into Utils. Every static field stays
 * null until onCreate has run, so the getters and Utils.responseDBManager are meant for code that
 * runs after the application has started.
 */
package com.lz.keji.kq.support;

import android.app.Application;
import android.content.Context;

import com.lz.keji.kq.support.db.ResponseDBManager;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.gridview.db.SQLHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用入口：图片加载、推送、接口缓存的初始化，以及全局共用的对象
 */
public class PrivateGroupApplication extends Application {

    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * Holds the application context rather than an activity's, so keeping it in a static field
     * keeps no screen alive; Utils and ToastCtrl read it through getPrivateContext.
     */
    private static Context context;
    private static IWXAPI iwxapi;
    private static Tencent tencent;
    private static SQLHelper sqlHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before everything else in onCreate, so any later step in this method that reads
        // getPrivateContext already sees it.
        context = getApplicationContext();
        // Images are cached under the app cache directory, which "清除缓存" empties.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(getCacheDir(), "images")))
                .build());
        JPushInterface.init(this);
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        // The WeChat SDK needs registerApp to run before it sends requests; getIWXAPI hands out
        // this same registered instance.
        iwxapi.registerApp(WX_APP_ID);
        // One QQ instance for the app: it keeps the openid and token after login.
        tencent = Tencent.createInstance(QQ_APP_ID, this);
        sqlHelper = new SQLHelper(this);
        // Puts the cache manager into the static field on Utils and creates its storage; code that
        // reads Utils.responseDBManager depends on this step having run.
        Utils.responseDBManager = ResponseDBManager.getInstance(this);
        Utils.responseDBManager.create();
    }

    public static Context getPrivateContext() {
        return context;
    }

    public static IWXAPI getIWXAPI() {
        return iwxapi;
    }

    public static Tencent geTencent() {
        return tencent;
    }

    public static SQLHelper getSQLHelper() {
        return sqlHelper;
    }
}
