// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): the request settings (the app version sent).
package com.alterel.sdk.cmloginsdkjar;

public class Request {
    private static String appVersion;

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static String getAppVersion() {
        return appVersion;
    }
}
