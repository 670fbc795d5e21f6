/*
 * Turns the reply to a paged user-list request into a message on the handler's thread. onResult
 * posts to the handler, where parseGuideResult stores the list under channel "10". The result then
 * goes out as message 5, with the page number in arg2 and the request's code in resultCode; any
 * exception is printed and no message is sent.
 */
package com.cmcm.user;

import android.os.Handler;
import android.os.Message;

import com.cmcm.user.account.AsyncActionCallback;

final class GuideResultCallback implements AsyncActionCallback {
    final VideoListDownloadWrapper wrapper;
    final Handler handler;
    final int page;

    GuideResultCallback(VideoListDownloadWrapper wrapper2, Handler handler2, int i) {
        this.wrapper = wrapper2;
        this.handler = handler2;
        this.page = i;
    }

    @Override
    public final void onResult(final int resultCode, final Object data) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (GuideResultCallback.this.handler != null) {
                        try {
                            // parseGuideResult counts pages from zero. Page 1 arrives as 0, which
                            // clears the cards and replaces the stored list; every other page
                            // appends. Page 3 arrives as 2, which clears the cards when the list
                            // comes back empty.
                            VideoListDownloadWrapper.MsgResultInfo info = wrapper
                                    .parseGuideResult("10", data, resultCode,
                                            page - 1);
                            Message msg = handler.obtainMessage();
                            msg.what = 5;
                            msg.arg2 = page;
                            info.resultCode = resultCode;
                            msg.obj = info;
                            handler.sendMessage(msg);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
