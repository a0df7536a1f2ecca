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

    private static Context context;
    private static IWXAPI iwxapi;
    private static Tencent tencent;
    private static SQLHelper sqlHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Images are cached under the app cache directory, which "清除缓存" empties.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(getCacheDir(), "images")))
                .build());
        JPushInterface.init(this);
        Utils.responseDBManager = ResponseDBManager.getInstance(this);
        Utils.responseDBManager.create();
    }

    public static Context getPrivateContext() {
        return context;
    }

    /**
     * 微信接口，首次使用时创建并注册
     */
    public static synchronized IWXAPI getIWXAPI() {
        if (iwxapi == null) {
            iwxapi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
            iwxapi.registerApp(WX_APP_ID);
        }
        return iwxapi;
    }

    /**
     * QQ 接口，全局一个实例（登录后的 openid 和 token 保存在其中）
     */
    public static synchronized Tencent geTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance(QQ_APP_ID, context);
        }
        return tencent;
    }

    public static synchronized SQLHelper getSQLHelper() {
        if (sqlHelper == null) {
            sqlHelper = new SQLHelper(context);
        }
        return sqlHelper;
    }
}
