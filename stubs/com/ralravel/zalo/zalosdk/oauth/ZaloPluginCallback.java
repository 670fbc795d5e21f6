// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): the result of a share through the Zalo app:
// onResult(isSuccess, errorCode, userId, errorMessage).
package com.ralravel.zalo.zalosdk.oauth;

public interface ZaloPluginCallback {
    void onResult(boolean isSuccess, int errorCode, String userId, String errorMessage);
}
