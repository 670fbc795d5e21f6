package com.cmcm.user;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.message.QueryFollowHasUnReadMessage;

public class VideoFollowManager {
    private static VideoFollowManager instance;
    VideoListDownloadWrapper downloadWrapper;
    int mode = 1;

    private VideoFollowManager() {
    }

    public static VideoFollowManager getInstance() {
        if (instance == null) {
            synchronized (VideoFollowManager.class) {
                if (instance == null) {
                    instance = new VideoFollowManager();
                }
            }
        }
        return instance;
    }

    public final void setMode(int _mode) {
        if (_mode <= 0) {
            return;
        }
        if (_mode > 4) {
            return;
        }
        if (mode != _mode) {
            mode = _mode;
        }
    }

    public static void queryHasUnRead(AsyncActionCallback callback) {
        QueryFollowHasUnReadMessage msg = new QueryFollowHasUnReadMessage(callback);
        HttpManager.getInstance().add(msg);
    }
}
