/*
 * Turns CMIM lifecycle events into numbered "kid" codes, logs each one and reports a random sample
 * of them to the "shorts_im" tracer. Connection, auth and room join/leave events are reported
 * every time. Sends are sampled at one in ten. Heartbeats, notifications and request/pull events
 * are sampled at one in a hundred. Failure events also carry a reason taken from the extra
 * argument.
 */
package com.torrovex.cmvideo.chat.cmim;

import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.cmim.logic.IIMInfoListener;

import java.util.Random;

public class IMReporter implements IIMInfoListener {

    private static IMReporter instance;
    private static final Object lock = new Object();

    public static IMReporter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new IMReporter();
            }

            return instance;
        }
    }

    @Override
    public final void onInfo(Info info, long timestamp, long connectHost, String ip, String timage,
                             Object reserve1, Object reserve2, Object extra) {
        // A null event is ignored entirely.
        if (info == null) {
            return;
        }

        // kid stays -1 for any Info value not listed below, which skips both the log line and the
        // report.
        int kid = -1;
        String reason = "";
        // prob is the chance a given event is reported; 1.0 means always.
        double prob = 1.0;
        switch (info) {
            case CONNECT:
                kid = 1;
                break;
            case CONNECT_SUCC:
                kid = 2;
                break;
            case CONNECT_FAIL:
                kid = 3;
                // The failure detail arrives in extra; String.valueOf turns a null extra into the
                // text "null".
                reason = String.valueOf(extra);
                break;
            case CONNECT_BREAK:
                kid = 4;
                reason = String.valueOf(extra);
                break;
            case AUTH:
                kid = 5;
                break;
            case AUTH_SUCC:
                kid = 6;
                break;
            case AUTH_FAIL:
                kid = 7;
                reason = String.valueOf(extra);
                break;
            case HEART_BEAT:
                kid = 8;
                prob = 0.01;
                break;
            case HEART_BEAT_SUCC:
                kid = 9;
                prob = 0.01;
                break;
            case HEART_BEAT_FAIL:
                kid = 10;
                reason = String.valueOf(extra);
                prob = 0.01;
                break;
            case JOIN_CHATROOM:
                kid = 11;
                break;
            case JOIN_CHATROOM_SUCC:
                kid = 12;
                break;
            case JOIN_CHATROOM_FAIL:
                kid = 13;
                reason = String.valueOf(extra);
                break;
            case LEAVE_CHATROOM:
                kid = 14;
                break;
            case LEAVE_CHATROOM_SUCC:
                kid = 15;
                break;
            case LEAVE_CHATROOM_FAIL:
                kid = 16;
                reason = String.valueOf(extra);
                break;
            case SEND_MSG:
                kid = 17;
                prob = 0.1;
                break;
            case SEND_MSG_SUCC:
                kid = 18;
                prob = 0.1;
                break;
            case SEND_MSG_FAIL:
                kid = 19;
                reason = String.valueOf(extra);
                prob = 0.1;
                break;
            case RECV_MSG:
                kid = 20;
                prob = 0.01;
                break;
            case NOT_SUPPORT:
                kid = 21;
                break;
            case ROOM_NOTIFY:
                kid = 22;
                prob = 0.01;
                break;
            case PRIVATE_NOTIFY:
                kid = 23;
                prob = 0.01;
                break;
            case ROOM_REQ:
                kid = 24;
                prob = 0.01;
                break;
            case ROOM_REQ_SUCC:
                kid = 25;
                prob = 0.01;
                break;
            case ROOM_REQ_FAIL:
                kid = 26;
                reason = String.valueOf(extra);
                prob = 0.01;
                break;
            case PRIVATE_REQ:
                kid = 27;
                prob = 0.01;
                break;
            case PRIVATE_REQ_SUCC:
                kid = 28;
                prob = 0.01;
                break;
            case PRIVATE_REQ_FAIL:
                kid = 29;
                reason = String.valueOf(extra);
                prob = 0.01;
                break;
            case PRIVATE_REQ_END:
                kid = 30;
                prob = 0.01;
                break;
            case PRIVATE_REQ_END_SUCC:
                kid = 31;
                prob = 0.01;
                break;
            case PRIVATE_REQ_END_FAIL:
                kid = 32;
                reason = String.valueOf(extra);
                prob = 0.01;
                break;
            case PRIVATE_PULL:
                kid = 33;
                prob = 0.01;
                break;
            case PRIVATE_PULL_SUCC:
                kid = 34;
                prob = 0.01;
                break;
            case PRIVATE_PULL_FAIL:
                kid = 35;
                reason = String.valueOf(extra);
                prob = 0.01;
                break;
        }

        // The log line is written for every mapped event; only the tracer report is sampled.
        if (kid > 0) {
            IMLogger logger = IMLogger.getInstance();
            logger.info("IMReporter", "kid=" + kid + ", reason=[" + reason + "]");

            // nextDouble is in [0, 1), so prob 1.0 always reports, and for HEART_BEAT (0.01)
            // roughly one call in a hundred sends kid 8.
            if (new Random().nextDouble() < prob) {
                new BaseTracerCacheImpl("shorts_im")
                        .putInt("kid", kid).putString("reason", reason).report();
            }
        }
    }
}
