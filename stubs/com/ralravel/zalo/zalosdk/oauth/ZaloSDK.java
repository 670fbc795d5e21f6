// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): the SDK's entry. getAppID() is the Zalo app id; no app is
// registered with Zalo here, so it is 0 (the login server then refuses the login).
package com.ralravel.zalo.zalosdk.oauth;

public class ZaloSDK {
    public static long getAppID() {
        return 0L;
    }
}
