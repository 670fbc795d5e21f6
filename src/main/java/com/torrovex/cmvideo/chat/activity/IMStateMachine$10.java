/*
 * Callback for the host's block-user request; it keeps the owning machine and ignores the reported
 * outcome.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.user.account.AsyncActionCallback;

final class IMStateMachine$10 implements AsyncActionCallback {
    final IMStateMachine machine;

    IMStateMachine$10(IMStateMachine machine) {
        this.machine = machine;
    }

    @Override
    public final void onResult(int status, Object result) {
    }
}
