/*
 * Reports a shorts_beam_statistics event for the current user with the live id, type and SDK type,
 * and always sends isbroadcaster as 1. The kid and isThird flags are sent as 1 for true and 2 for
 * false.
 */
package com.torrovex.cmvideo.chat.vcall;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.user.account.AccountManager;

public class VCallReporter {
    public VCallReporter() {
    }

    public static void reportStatistics(boolean kid, String liveId, int type, int sdkType, boolean isThird) {
        (new BaseTracerImpl("shorts_beam_statistics")).put("userid2",
                AccountManager.getInstance().getUid()).put("liveid2", liveId).put("isbroadcaster", 1)
                .put("type2", type).put("kid", kid ? 1 : 2).put("sdk_type", sdkType).put("isthird", isThird ? 1 : 2).report();
    }
}
