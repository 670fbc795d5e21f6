/*
 * Carries a short-video feed reply for one channel key to the handler's thread. buildFeedResult
 * stores the feeds under channelKey with source type 6. The reply's label and cover URL are copied
 * into the result, which is sent as message 337.
 */
package com.cmcm.user;

import android.os.Handler;
import android.os.Message;

import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.user.account.AsyncActionCallback;

final class ShortVideoFeedCallback implements AsyncActionCallback {
    final VideoListDownloadWrapper wrapper;
    final Handler handler;
    final String channelKey;
    final boolean refresh;
    final boolean updateCache;

    ShortVideoFeedCallback(VideoListDownloadWrapper wrapper, Handler handler, String channelKey,
            boolean refresh) {
        this.wrapper = wrapper;
        this.handler = handler;
        this.channelKey = channelKey;
        this.refresh = refresh;

        // updateCache is always true here, so buildFeedResult may record, match or prepend the
        // wrapper's pinned feedBO for this channel.
        this.updateCache = true;
    }

    @Override
    public final void onResult(final int resultCode, final Object data) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (ShortVideoFeedCallback.this.handler != null) {
                        VideoListDownloadWrapper.MsgResultInfo info = wrapper
                                .buildFeedResult(resultCode, data, channelKey, refresh,
                                        6, false, updateCache);
                    	// Label and cover are read only when the data is a FeedMessage.Result;
                    	// otherwise title and coverUrl keep their empty-string defaults.
                    	if (data instanceof FeedMessage.Result){
                        	info.title = ((FeedMessage.Result) data).label;
                        	info.coverUrl = ((FeedMessage.Result) data).coverUrl;
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = 337;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }
}
