/*
 * Shares a video's web page to a WeChat chat once its capture image has loaded, with caption text
 * supplied by the caller. The video passed in, not ShareMgr.videoInfo, gives the link, image and
 * flags; its isShortVideo and hasTwoText flags pick the title and description, and nothing is sent
 * if the image load fails or ShareMgr has no WeChat API object.
 */
package com.cmcm.shorts.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

final class WeChatTextShareTask implements Runnable {
    final VideoDataInfo info;
    final String description;
    final ShareMgr shareMgr;

    WeChatTextShareTask(final ShareMgr shareMgr, final VideoDataInfo videoDataInfo, final String description) {
        this.shareMgr = shareMgr;
        this.info = videoDataInfo;
        this.description = description;
    }

    @Override
    public final void run() {
        Commons.preloadImage(this.info.captureUrl, true, new Commons.preloadImageCallback() {
            @Override
            public final void onLoaded(String imageUri, View view, Bitmap bitmap) {
                String string;
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = WeChatTextShareTask.this.info.shareUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // Short videos and two-text items both get the plain description and
                // ShareMgr.shareTitle, so these two branches build the same message.
                if (WeChatTextShareTask.this.info.isShortVideo) {
                    msg.description = WeChatTextShareTask.this.description;
                    string = shareMgr.shareTitle;
                } else if (WeChatTextShareTask.this.info.hasTwoText) {
                    msg.description = WeChatTextShareTask.this.description;
                    string = shareMgr.shareTitle;
                } else {
                    msg.description = WeChatTextShareTask.this.description + "\n" + WeChatTextShareTask.this
                            .info.shareUrl;
                    string = shareMgr.fragment.getString(R.string.app_name);
                }
                msg.title = string;
                msg.setThumbImage(ShareMgr.scaleThumb(bitmap));
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // 0: WeChat chat session
                req.scene = 0;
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
