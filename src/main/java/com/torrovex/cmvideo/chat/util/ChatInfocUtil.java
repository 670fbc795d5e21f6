/*
 * Builds two analytics events, one with a count and room id and one with only a room id, attaches
 * the current account's uid to each, and reports them through BaseTracerImpl.
 */
package com.torrovex.cmvideo.chat.util;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.user.account.AccountManager;

public class ChatInfocUtil {
    /**
     * Reports the event with the given cot value and room id; the uid is read from AccountManager
     * at the moment of the call, not passed in.
     */
    public static void sendShortsCot(int cot, String chatRoomId) {
        new BaseTracerImpl("shorts_70012")
                .set("cot", cot)
                .set("liveid2", chatRoomId)
                .set("userid2",  AccountManager.getInstance().getUid()).report();
    }

    public static void sendShortsLive(String chatRoomId) {
        new BaseTracerImpl("shorts_70015")
                .set("liveid2", chatRoomId)
                .set("userid2",  AccountManager.getInstance().getUid()).report();
    }
}
