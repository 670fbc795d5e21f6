// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): helpers of its login screens. getResourceId looks
// a resource id up by name (0: none), hideKeyboard hides the soft keyboard.
package com.ralravel.zalo.zalosdk.core.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.Locale;

public class Utils {
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** The national number grouped as the country writes it ("0901234567", "84" -> "90 123 4567"). */
    public static String formatPhoneNumber(String phoneNumber, String countryCode) {
        String national = phoneNumber.replaceFirst("^0+", "");
        String prefix = "+" + countryCode;
        String formatted = PhoneNumberUtils.formatNumber(prefix + national, Locale.getDefault().getCountry());
        if (formatted != null && formatted.startsWith(prefix)) {
            return formatted.substring(prefix.length()).trim();
        }
        return phoneNumber;
    }
}
