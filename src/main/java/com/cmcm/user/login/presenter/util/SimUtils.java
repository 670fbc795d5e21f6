package com.cmcm.user.login.presenter.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;

import java.util.Locale;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/**
 * The country of the SIM card (or of the device's locale when there is none): its ISO code,
 * calling code and name, the defaults of the phone log-in and register screens.
 */
public class SimUtils {

    /** Upper-case ISO country code, e.g. "US". */
    public static String getSimCountryIso() {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) BloodEyeApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    /** The calling code of the SIM's country, e.g. "1"; empty when unknown. */
    public static String getCountryCode() {
        int code = PhoneNumberUtil.createInstance(BloodEyeApplication.getInstance()).getCountryCodeForRegion(getSimCountryIso());
        return code == 0 ? "" : String.valueOf(code);
    }

    public static String getCountryName() {
        return new Locale("", getSimCountryIso()).getDisplayCountry(Locale.ENGLISH);
    }
}
