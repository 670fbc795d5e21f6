/*
 * On a successful result this calls NetVideoStatUtils.postVideoComment for the current user and
 * the target user, then passes the result object to CMSVideoShotUploader.reportShot for the same
 * target. A toast confirms only the postVideoComment call.
 */
package com.cmcm.letter.view.chat;

import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.CMSVideoShotUploader;

final class LetterChatAdapter$5 implements AsyncActionCallback {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$5(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    public final void onResult(int i, Object obj) {
        if (i == 1) {
            NetVideoStatUtils.postVideoComment("", AccountManager
                    .getInstance().getUid(), this.adapter.targetInfo.userId, 1, "",
                    new AsyncActionCallback() {
                        public final void onResult(int i, Object obj) {
                            // A failed postVideoComment shows no toast; only its success posts
                            // R.string.report_submit to the main thread.
                            if (i == 1) {
                                MainThreadHandler.post(new Runnable() {
                                    public final void run() {
                                        Toast.makeText(adapter.context,
                                                R.string.report_submit, 0)
                                                .show();
                                    }
                                });
                            }
                        }
                    });
            // reportShot runs right after postVideoComment is started, without waiting for its
            // result, and obj must be a String or the cast throws.
            CMSVideoShotUploader.reportShot(this.adapter.targetInfo.userId, (String) obj);
        }
    }
}
