/*
 * Shares the current video's web page to the WeChat timeline, loading the capture image first and
 * building and sending the request only once that bitmap arrives. The page link and title come
 * from ShareMgr.videoInfo, the thumbnail is the bitmap passed through ShareMgr.scaleThumb, and a
 * failed image load sends nothing.
 */
package com.cmcm.shorts.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

final class WeChatShareTask implements Runnable {
    final ShareMgr shareMgr;

    WeChatShareTask(final ShareMgr shareMgr) {
        this.shareMgr = shareMgr;
    }

    @Override
    public final void run() {
        Commons.preloadImage(this.shareMgr.videoInfo.captureUrl, true, new Commons.preloadImageCallback() {
            @Override
            public final void onLoaded(String imageUri, View view, Bitmap bitmap) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareMgr.videoInfo.shareUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = shareMgr.videoInfo.title;
                msg.setThumbImage(ShareMgr.scaleThumb(bitmap));
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // 1: WeChat timeline
                req.scene = 1;
                // With no WeChat API object the built request is dropped without error.
                if (shareMgr.wxApi != null) {
                    shareMgr.wxApi.sendReq(req);
                }
            }

            @Override
            public final void onFailed(String imageUri, View view, FailReason failReason) {
            }
        });
    }
}
