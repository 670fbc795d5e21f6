/*
 * Handles the reply to a new-user guide query and records that the gift guide has been handled.
 * The "what_live_gift_guide" preference is set to true on every path: an error code, an unexpected
 * result type, a returning user or a new user. Only a new user also sees the gift guide. For that
 * user, both the preference write and showGiftGuide are posted to the fragment's UI handler.
 */
package com.cmcm.cmlive.activity;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.request.param.NewUserGuideMessage;

final class CMVideoPlayerFragment$17 implements AsyncActionCallback {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$17(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onResult(int errorCode, Object responseMsg) {
        // Only result code 1 with a NewUserGuideMessage.Result payload is inspected further. Any
        // other reply falls to the final else.
        if (errorCode == 1 && responseMsg != null && (responseMsg instanceof NewUserGuideMessage.Result)) {
            if (((NewUserGuideMessage.Result) responseMsg).isNew) {
                this.playerFragment.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        ServiceConfigManager.getInstance(CMVideoPlayerFragment$17.this.playerFragment.getContext()).setBooleanPref("what_live_gift_guide", true);
                        CMVideoPlayerFragment.showGiftGuide(CMVideoPlayerFragment$17.this.playerFragment);
                    }
                });
            } else {
                ServiceConfigManager.getInstance(this.playerFragment.getContext()).setBooleanPref("what_live_gift_guide", true);
            }
        } else {
            ServiceConfigManager.getInstance(this.playerFragment.getContext()).setBooleanPref("what_live_gift_guide", true);
        }
    }
}
