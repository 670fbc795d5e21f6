// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): the result of a share through the Zalo app:
// a(isSuccess, errorCode, userId, errorMessage).
package com.ralravel.zalo.zalosdk.oauth;

public interface ZaloPluginCallback {
    void a(boolean isSuccess, int errorCode, String userId, String errorMessage);
}
