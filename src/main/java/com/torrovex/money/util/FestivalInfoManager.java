/*
 * Keeps a process-wide singleton that records whether a festival activity is live, and shows a
 * dialog only while it is. queryActivity sends an asynchronous request whose callback sets active.
 * showDialogIfActive therefore sees false until a response with status "1" arrives. A failed
 * request, a null result or any other status clears the flag.
 */
package com.torrovex.money.util;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.ThanksgivingDialog;

public class FestivalInfoManager {

    private static FestivalInfoManager instance = null;
    public boolean active = false;
    public static int dialogCount = 0;

    public static FestivalInfoManager getInstance() {
        if (instance == null) {
            synchronized ("FestivalInfoManager") {
                if (instance == null) {
                    instance = new FestivalInfoManager();
                }
            }
        }
        return instance;
    }

    public final void queryActivity(String tuid, int actId) {
        FestivalInfoMessage message = new FestivalInfoMessage(tuid, actId, new AsyncActionCallback() {
            @Override
            public void onResult(int status, Object resultObj) {
                if (status == 1) {
                    FestivalInfoMessage.Result result = (FestivalInfoMessage.Result) resultObj;
                    // The status is compared case-insensitively against "1".
                    if (result != null && "1".equalsIgnoreCase(result.status)) {
                        active = true;
                    } else {
                        active = false;
                    }
                } else {
                    active = false;
                }
            }
        });
        HttpManager.getInstance().add(message);
    }

    /**
     * Shows nothing unless the dialog is non-null, actId is 1004 and active is set. forceShow then
     * overrides showDialog. For example, forceShow=false with showDialog=false shows nothing,
     * while forceShow=true shows the dialog either way.
     */
    public final void showDialogIfActive(int actId, boolean showDialog, ThanksgivingDialog dialog, boolean forceShow) {
        if (dialog == null) {
            return;
        }
        if (actId != 1004) {
            return;
        }
        if (!active) {
            return;
        }
        if (!forceShow) {
            if (showDialog) {
                dialog.showDialog();
            }
        } else {
            dialog.showDialog();
        }
    }

}
