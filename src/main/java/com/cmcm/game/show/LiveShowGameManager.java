/*
 * Holds a countdown timer and an Android Handler for the live show game, and relays status and
 * diamond updates to that handler as numbered messages.
 */
package com.cmcm.game.show;

import android.os.Handler;

import com.cmcm.util.MyCountDownTimer;

public class LiveShowGameManager {
    public MyCountDownTimer countDownTimer;
    public Handler handler;

    public interface LiveShowGameInterface {}

    public enum InfoType {
        STATUS_CHANGE_MSG, DIAMOND_CHANGE_MSG
    }

    /**
     * Static, so one value is shared by every manager instance, and a change made through any of
     * them is seen by all.
     */
    public static int timeoutSeconds = 90;

    // Forwards the info to the handler: 101 for a status change, 102 for a diamond change.
    public final void sendInfo(InfoType infoType, Object obj) {
        // Each case checks the handler on its own, so while no handler is set an update is dropped
        // quietly instead of throwing.
        switch (infoType) {
            case STATUS_CHANGE_MSG:
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(101, obj));
                }
                break;
            case DIAMOND_CHANGE_MSG:
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(102, obj));
                }
                break;
            default:
                break;
        }
    }
}
