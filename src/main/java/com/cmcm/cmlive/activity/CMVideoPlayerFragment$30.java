/*
 * Callback for a video-call user query. On result code 1 with a VCallUserInfo payload, it posts a
 * CMVideoPlayerFragment$30$1 task to the main thread to draw the beams. Any other outcome is
 * ignored.
 */
package com.cmcm.cmlive.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class CMVideoPlayerFragment$30 implements AsyncActionCallback {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$30(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onResult(int errorCode, Object result) {
        if (errorCode == 1 && result != null && (result instanceof VCallUserQueryMessage.VCallUserInfo)) {
            VCallUserQueryMessage.VCallUserInfo vCallUserInfo = (VCallUserQueryMessage.VCallUserInfo) result;
            // The beam drawing touches views, so it is posted to the main thread rather than run
            // in this callback.
            MainThreadHandler.post(new CMVideoPlayerFragment$30$1(this, vCallUserInfo));
        }
    }
}
