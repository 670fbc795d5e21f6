/*
 * Static helpers that each build one tracer event under a fixed event name, set its integer or
 * string fields from the arguments, and send it at once.
 */
package com.cmcm.ranking.activity;

import com.cm.kinfoc.BaseTracerImpl;

public class RankingReport {

    public static void reportBoardAction(int pr, int myRank) {
        BaseTracerImpl report = new BaseTracerImpl("shorts_bodydance_boardaction");
        report.putInt("action", pr);
        report.putInt("myrank", myRank);
        report.report();
    }

    public static void reportBoardFollow(String uid, int action) {
        BaseTracerImpl report = new BaseTracerImpl("shorts_bodydance_boardfollow");
        report.putString("fuserid", uid);
        report.putInt("action", action);
        report.report();
    }
}
