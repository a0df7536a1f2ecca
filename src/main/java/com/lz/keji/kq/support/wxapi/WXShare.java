/*
 * Shares a web page to WeChat on a new thread. The thread builds a webpage message whose
 * description is cut to the SDK's length limit, and loads the thumbnail synchronously through
 * ImageLoader. When a bitmap comes back, it is scaled in as the thumbnail, and the request then
 * goes out through the application's shared IWXAPI.
 */
package com.lz.keji.kq.support.wxapi;

import android.graphics.Bitmap;

import com.lz.keji.kq.support.PrivateGroupApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/**
 * 微信分享（网页）
 */
public class WXShare {

    /**
     * Side in pixels of the square thumbnail; createScaledBitmap forces both sides to it, so a
     * 300×150 image is squashed to 150×150.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * @param scene 0 微信好友，1 朋友圈
     * @param url   网页地址
     * @param title 标题
     * @param desc  描述
     * @param img   缩略图地址（取不到时不带缩略图）
     */
    public static void wechatShare(final int scene, final String url, final String title, final String desc, final String img) {
        // 缩略图要从网络同步加载，不能放在主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
                msg.title = title;
                // 微信限制描述长度，超出时分享会被拒绝
                msg.description = desc != null && desc.length() > WXMediaMessage.DESCRIPTION_LENGTH_LIMIT
                        ? desc.substring(0, WXMediaMessage.DESCRIPTION_LENGTH_LIMIT) : desc;
                // Blocks this background thread until the image is loaded; a null result sends the
                // page without a thumbnail.
                Bitmap bmp = ImageLoader.getInstance().loadImageSync(img);
                if (bmp != null) {
                    // 缩小后压缩，保证不超过缩略图大小限制
                    msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current millis keeps transaction strings distinct between shares made at
                // different milliseconds.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                // Only scene 1 selects the timeline; 0 and every other value go to a chat session.
                req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                PrivateGroupApplication.getIWXAPI().sendReq(req);
            }
        }).start();
    }
}
