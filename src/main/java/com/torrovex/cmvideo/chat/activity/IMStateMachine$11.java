/*
 * Callback for the host's unblock-user request; it keeps the owning machine and ignores the
 * reported outcome.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.user.account.AsyncActionCallback;

final class IMStateMachine$11 implements AsyncActionCallback {
    final IMStateMachine machine;

    IMStateMachine$11(IMStateMachine machine) {
        this.machine = machine;
    }

    @Override
    public final void onResult(int status, Object result) {
    }
}
