// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): getLanguage() is the language code sent to its servers
// (the device's language).
package com.ralravel.zalo.zalosdk.payment.direct;

import java.util.Locale;

public class Utils {
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
