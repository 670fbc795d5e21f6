/*
 * Adapts the async rob request callback to RobGameManager. Each onResult is posted through
 * MainThreadHandler. There, a result code of 1 with a RobGameResult payload goes to handleResult,
 * and every other outcome goes to handleResult as null.
 */
package com.cmcm.game.rob;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.game.rob.message.RobGameRobMessage;
import com.cmcm.user.account.AsyncActionCallback;

public final class RobGameManagerCallback implements AsyncActionCallback {
    final RobGameManager manager;

    public RobGameManagerCallback(RobGameManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResult(final int resultCode, final Object data) {
        // Posting the work means handleResult, along with its listener call and gold update, runs
        // from MainThreadHandler, whatever thread delivered the result.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (resultCode == 1 && data != null && data instanceof RobGameRobMessage.RobGameResult) {
                    RobGameManagerCallback.this.manager.handleResult((RobGameRobMessage.RobGameResult)data);
                } else {
                    RobGameManagerCallback.this.manager.handleResult((RobGameRobMessage.RobGameResult)null);
                }
            }
        });
    }
}
