/*
 * Makes sure the native SDK holds a valid activation code for the license file bundled in the
 * app's assets. checkLicense reads the license text, then tries the activation code saved in
 * private shared preferences. Only when that code is missing or rejected does it ask the native
 * library to generate a new one, which it saves for later runs.
 */
package com.cmcm.bodydance.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sensetime.stmobile.STMobileAuthentificationNative;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class STLicenseUtils {
    public static boolean checkLicense(Context context) {
        BufferedReader br = null;
        InputStreamReader reader = null;

        StringBuilder builder = new StringBuilder();
        try {
            reader = new InputStreamReader(context.getResources().getAssets().open("SenseME_Humantion-body-20180418-liveme.lic"));
            br = new BufferedReader(reader);
            String str;
            while ((str = br.readLine()) != null) {
                // Each line is given a trailing "\n", so the buffer passed to native code ends in
                // a newline even when the asset does not.
                builder.append(str).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // An unreadable or empty asset leaves the builder empty, and the check stops here with
        // false.
        if (builder.toString().length() == 0) {
            STLogUtils.log(TAG, "read license data error");
            return false;
        }

        String data = builder.toString();
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("activate_code_file", Context.MODE_PRIVATE);
        String key = "activate_code";
        String activeCode = sharedPreferences.getString(key, null);
        Integer licenseCode = new Integer(-1);

        // A result of 0 from the native check means the stored code fits this license. The native
        // call is skipped when nothing is stored.
        if (activeCode != null && STMobileAuthentificationNative.checkActiveCodeFromBuffer(context, data, data.length(), activeCode, activeCode.length()) == 0) {
            STLogUtils.log(TAG, "activeCode valid");
            return true;
        }
        STLogUtils.log(TAG, "activeCode: " + (activeCode == null));

        activeCode = STMobileAuthentificationNative.generateActiveCodeFromBuffer(context, data, data.length());
        if (activeCode == null || activeCode.length() <= 0) {
            STLogUtils.log(TAG, "generate license error: " + licenseCode);
            return false;
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, activeCode);
            // commit writes synchronously, so the new code is persisted before true is returned.
            editor.commit();
            return true;
        }
    }

    private static final String TAG = "STLicenseUtils";
}
