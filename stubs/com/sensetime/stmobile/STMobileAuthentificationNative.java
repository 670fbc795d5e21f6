// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile, native, not served by any registry): the licence check. No licence is granted: a
// stored code is never accepted and no code is generated.
package com.sensetime.stmobile;

import android.content.Context;

public class STMobileAuthentificationNative {
    public static final int ST_E_INVALID_AUTH = -13;

    public static int checkActiveCodeFromBuffer(Context context, String licenseBuffer, int licenseSize, String activationCode, int activationCodeSize) {
        return ST_E_INVALID_AUTH;
    }

    public static String generateActiveCodeFromBuffer(Context context, String licenseBuffer, int licenseSize) {
        return null;
    }
}
