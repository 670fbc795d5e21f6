/*
 * Listens for a share-result broadcast and forwards its boolean "result" extra to shareCallback;
 * other actions, and any broadcast while the callback is null, are ignored.
 */
package com.cmcm.shortvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TwitterResultReceiver extends BroadcastReceiver {

    /**
     * 回调
     */
    public interface ShareCallback {
        void onShareResult(boolean success);
    }

    public ShareCallback shareCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cmcm.shorts.me.twitter.share".equals(action)) {
            if (shareCallback != null) {
                String message = intent.getStringExtra("message");
                // A missing "result" extra counts as a failed share.
                boolean isSuccess = intent.getBooleanExtra("result", false);
                shareCallback.onShareResult(isSuccess);
            }
        }
    }
}
