package com.cmcm.user;

import android.os.Handler;
import android.os.Message;

import com.cmcm.user.account.AsyncActionCallback;

/**
 * Passes "" as the key and userId as extras with isUserInfo false, so the reply's two lists go
 * under "41_" and "42_" plus userId. That path sends no notification, and the result is reported
 * as message 336.
 */
public final class BattleVideoCallback implements AsyncActionCallback {
    /**
     * The wrapper.
     */
    private final VideoListDownloadWrapper wrapper;

    /**
     * The handler.
     */
    private final Handler handler;

    /**
     * The user id.
     */
    private final String userId;

    /**
     * Instantiates a new battle video callback.
     *
     * @param wrapper the wrapper
     * @param handler the handler
     * @param userId the user id
     */
    public BattleVideoCallback(VideoListDownloadWrapper wrapper,
            Handler handler, String userId) {
        this.wrapper = wrapper;
        this.handler = handler;
        this.userId = userId;
    }

    @Override
    public final void onResult(final int resultCode, final Object data) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                VideoListDownloadWrapper.MsgResultInfo info = wrapper.buildUserFeedResult(
                        resultCode, data, "", false, false, userId);
                Message msg = handler.obtainMessage();
                msg.what = 336;
                msg.obj = info;
                handler.sendMessage(msg);
            }
        });
    }
}
