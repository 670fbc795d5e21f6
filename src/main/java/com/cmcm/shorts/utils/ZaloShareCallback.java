/*
 * Forwards the result of a Zalo share to ShareMgr's shareResultCallback under id 37, the Zalo
 * entry in ShareResUtil's map; only the success flag is passed on, and nothing is reported when no
 * callback is set.
 */
package com.cmcm.shorts.utils;

import com.ralravel.zalo.zalosdk.oauth.ZaloPluginCallback;

final class ZaloShareCallback implements ZaloPluginCallback {
    final ShareMgr shareMgr;

    ZaloShareCallback(ShareMgr shareMgr) {
        this.shareMgr = shareMgr;
    }

    @Override
    public final void onResult(boolean isSuccess, int errorCode, String userId, String errorMessage) {
        new StringBuilder("isSuccess: ").append(isSuccess).append(" errorCode: ").append(errorCode);
        if (this.shareMgr.shareResultCallback != null) {
            this.shareMgr.shareResultCallback.onShareResult(isSuccess, 37);
        }
    }
}
