/*
 * Sends match analytics events. Each static method creates a BaseTracerImpl with a fixed event
 * name, sets its fields and calls report, keeping no state between calls.
 */
package com.cmcm.match;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.match.agora.MatchC;

public class MatchReport {
    private final String source = "Match";
    private MatchReport(){

    }
    private static MatchReport instance = new MatchReport();
    public static MatchReport getInstance() {
        if (instance == null) {
            instance = new MatchReport();
        }
        return instance;
    }

    public static void reportConnect() {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_connect");
        baseTracer.report();
    }

    public static void reportConnectSkip() {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_connect_skip");
        baseTracer.report();
    }

    public static void reportChat() {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_chat");
        baseTracer.report();
    }

    public static void reportLike(int length) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_like");
        // Like and skip events both send types as the fixed value 1, together with the given
        // length.
        baseTracer.set("types",1).set("length", length);
        baseTracer.report();
    }

    public static void reportSkip(int length) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_skip");
        baseTracer.set("types",1).set("length", length);
        baseTracer.report();
    }

    public static void reportMatchSuccess(String opUid, int length) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_success");
        baseTracer.set("match_uid",opUid).set("length", length);
        baseTracer.report();
    }

    public static void reportChatEnd(boolean success, int length) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_chat_end");
        // issuccess is 1 for a successful chat and 2 otherwise.
        baseTracer.set("issuccess",success ? 1 : 2).set("length", length);
        baseTracer.report();
    }


    public static void reportMatchQuality(MatchC.MatchQuality quality) {
        // A null quality sends nothing; the room id and lag count go through set, while length and
        // the frame counts go through setLong.
        if (quality != null) {
            BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_quality");
            baseTracer.set("roomid", quality.roomId)
                    .setLong("length", quality.length)
                    .setLong("vframerecv", quality.videoFrameRecv)
                    .setLong("aframerecv", quality.audioFrameRecv)
                    .set("lagcnt", quality.lagCount);
            baseTracer.set("lagtime",0); //目前无需上报
            baseTracer.report();
        }
    }

    public static void reportExit(int length) {
        BaseTracerImpl baseTracer = new BaseTracerImpl("shorts_match_exit");
        baseTracer.set("length", length);
        baseTracer.report();
    }


}
