/*
 * Records the outcome of a rob request and passes it on to a listener. handleResult stores status
 * "1" or "2" from a RobGameResult, and on "1" it writes the returned leftCoin into
 * AccountManager's gold. It then forwards the result, even a null one, to the listener. getStatus
 * exposes the stored status only once remainingMillis has run out and leftCoin is positive. stop
 * cancels the countdown timer and removes pending handler message 1000.
 */
package com.cmcm.game.rob;

import android.os.Handler;

import com.cmcm.game.rob.message.RobGameRobMessage;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.MyCountDownTimer;

public class RobGameManager {
    /**
     * The value is 300 when CommonConflict.hasConflictA is set, otherwise 600.
     */
    public static final int robTimeout = CommonConflict.hasConflictA ? 300 : 600;
    private RobGameInterface listener;
    private int robStatus;
    private long remainingMillis;
    private Handler handler;
    private int leftCoin;
    private MyCountDownTimer countDownTimer;

    /**
     * A null result leaves robStatus unchanged, but it still reaches the listener.
     */
    public final void handleResult(RobGameRobMessage.RobGameResult result) {
        if (result != null) {
            switch(result.status) {
                case "1":
                    this.robStatus = 1;
                    AccountManager.getInstance().setGold(result.leftCoin);
                    break;
                case "2":
                    this.robStatus = 2;
                default:
                    break;
            }
        }

        if (this.listener != null) {
            this.listener.onRobResult(result);
        }

    }

    public final int getStatus() {
        // Otherwise returns -1. For example, remainingMillis of 500 gives -1, and so does leftCoin
        // of 0.
        return this.remainingMillis <= 0L && this.leftCoin > 0 ? this.robStatus : -1;
    }

    public final void stop() {
        if (this.countDownTimer != null) {
            // The timer's listener is detached before cancel, and the field is then cleared so
            // stop can be called again safely as a no-op.
            this.countDownTimer.listener = null;
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }

        if (this.handler != null) {
            this.handler.removeMessages(1000);
        }
    }

    public interface RobGameInterface {
        void onRobResult(RobGameRobMessage.RobGameResult result);
    }
}
