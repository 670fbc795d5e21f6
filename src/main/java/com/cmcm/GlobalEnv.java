/*
 * Static helpers for device country, language and carrier checks. getCountryCode resolves a
 * country in priority order: a value saved through setCountryCode, then the SIM country, then the
 * network country, then the default locale, then "US". The region predicates near the end call it
 * on each use. Carrier checks read the subscriber ID from TelephonyManager and need the
 * READ_PHONE_STATE permission, which they request through the given activity when it is missing.
 * Country and language comparisons ignore case and treat null or empty input as no match.
 */
package com.cmcm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.util.PermissionUtil;

import java.util.Locale;

//@formatter:off
public class GlobalEnv {
    private static int counter;
    private static String cachedCountryCode;
    public static boolean enabled = true;
    public static boolean debugEnabled = true;

    public static String getCountryCode() {
        // A stored value wins over anything detected; a detected value is not saved back, so
        // detection runs again on every call until setCountryCode stores one.
        cachedCountryCode = ServiceConfigManager.getInstance
                (BloodEyeApplication.getInstance()).getStringPref("country_code_local", "");
        if (!TextUtils.isEmpty(cachedCountryCode)) {
            return cachedCountryCode;
        }
        String countryCode = null;

        // SIM and network country are read only when a SIM operator code is present; without one
        // the locale is used directly.
        if (hasSimOperator()) {
            countryCode = getSimCountry();
            if (TextUtils.isEmpty(countryCode)) {
                // 获取SIM卡CountryCode异常时备用方案获取在用运营商的CountryCode
                countryCode = getNetworkCountry();
            }
        }
        // Example: a device with no SIM and an en_GB locale gives "GB"; a locale with no country
        // gives "US".
        if (TextUtils.isEmpty(countryCode)) {
            // 默认用本地化
            String local = Locale.getDefault().getCountry();
            if (!TextUtils.isEmpty(local)) {
                countryCode = local.toUpperCase();
            } else {
                countryCode = "US";
            }
        }
        if (TextUtils.isEmpty(countryCode)) {
            return "US";
        }
        return countryCode;
    }

    /**
     * Saves under the same key getCountryCode reads first, so later calls return this value; the
     * notification push topic is then checked for the new country.
     */
    public static void setCountryCode(String countryCode) {
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("country_code_local", countryCode);
        NotificationCommon.checkCountryPushTopic(countryCode);
    }

    /**
     * A null telephony service or any exception counts as no SIM operator, so getCountryCode falls
     * back to the locale.
     */
    private static boolean hasSimOperator() {

        try {
            TelephonyManager telephonyMgr =
                    (TelephonyManager) BloodEyeApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyMgr.getSimOperator();

            if (!TextUtils.isEmpty(operator))
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /** Returns the countryCode of network operators */
    public static String getNetworkCountry() {
        // An empty ISO code is returned as is; a non-empty one is upper-cased, e.g. "jp" becomes
        // "JP".
        TelephonyManager tm = (TelephonyManager)BloodEyeApplication.getInstance().
                getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryCode=tm.getNetworkCountryIso();
        if (!TextUtils.isEmpty(networkCountryCode)) {
            networkCountryCode = networkCountryCode.toUpperCase();
        }
        return networkCountryCode;
    }

    public static String getSimCountry() {
        TelephonyManager telephonyMgr =
                (TelephonyManager) BloodEyeApplication.getInstance().getSystemService
                        (Context.TELEPHONY_SERVICE);
        String code = telephonyMgr.getSimCountryIso();
        if (!TextUtils.isEmpty(code)) {
            code = code.toUpperCase();
        }
        return code;
    }

    //检查国家是否为日本
    public static boolean isJapan(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        return country.equalsIgnoreCase("JP");
    }

    //检查国家是否为美国
    public static boolean isUnitedStates(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        return country.equalsIgnoreCase("US");
    }

    //检查国家是否为台湾
    public static boolean isTaiwan(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        return country.equalsIgnoreCase("TW");
    }

    //检查国家是否为印度尼西亚
    public static boolean isIndonesia(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        return country.equalsIgnoreCase("ID");

    }

    public static boolean isVietnam(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        return country.equalsIgnoreCase("VN");
    }

    /**
     * The markets checked above other than Japan (which has its own page) and the US: Taiwan,
     * Indonesia and Vietnam get the terms page localized by area and language.
     */
    public static boolean usesLocalTerms(String country) {
        return isTaiwan(country) || isIndonesia(country) || isVietnam(country);
    }

    /**
     * Returns true only when the activity is non-null, the permission is already granted and the
     * subscriber ID prefix parses to 460. With the permission missing it returns false at once; if
     * autoReqPermission is set it also starts a request with request code 3, whose result arrives
     * later through the activity.
     */
    public static boolean hasChinaCarrier(Activity activity, boolean autoReqPermission) {
        if (activity != null) {
            if (ActivityCompat.checkSelfPermission(BloodEyeApplication.getInstance(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (autoReqPermission) {
                    ActivityCompat.requestPermissions(activity,
                            PermissionUtil.phonePermissions,
                            3);
                }
            } else {
                TelephonyManager manager = (TelephonyManager) BloodEyeApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null && manager.getSubscriberId() != null) {
                    // The ID must be longer than three characters; an ID of exactly three counts
                    // as no match. A non-numeric prefix makes parseInt throw
                    // NumberFormatException.
                    if (manager.getSubscriberId().length() > 3) {
                        // 前三位为移动国家码
                        int subcriberId = Integer.parseInt(manager.getSubscriberId().substring(0, 3));
                        if (subcriberId == 460) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isChinaCarrier(Activity activity) {
        return hasChinaCarrier(activity, true);
    }

    /**
     * With the permission missing, each of the two checks starts its own request and the result is
     * false.
     */
    public static boolean isChinaOrVietnamCarrier(Activity activity) {
        return isVietnamCarrier(activity) || hasChinaCarrier(activity, true);
    }

    /**
     * Same steps as hasChinaCarrier with the permission request always made, but matching the
     * prefix 452.
     */
    public static boolean isVietnamCarrier(Activity activity) {
        if (activity != null) {
            if (ActivityCompat.checkSelfPermission(BloodEyeApplication.getInstance(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        PermissionUtil.phonePermissions,
                        3);
            } else {
                TelephonyManager manager = (TelephonyManager) BloodEyeApplication.getInstance()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null && manager.getSubscriberId() != null) {
                    if (manager.getSubscriberId().length() > 3) {
                        int subcriberId = Integer.parseInt(manager.getSubscriberId().substring(0, 3));
                        if (subcriberId == 452) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** The region the device is set to, e.g. "US". */
    public static String getRegion() {
        // Returns the locale's country, which may be empty; unlike getCountryCode it ignores the
        // saved value and the SIM.
        return java.util.Locale.getDefault().getCountry();
    }

    /** The host of the app server in use (see ServerAddressUtils). */
    public static String getServerName() {
        // Keeps only the host of the configured server URL, dropping scheme, port and path.
        return android.net.Uri.parse(com.cmcm.shorts.utils.ServerAddressUtils.SERVER).getHost();
    }

    public static android.content.Context getContext() {
        return BloodEyeApplication.getContext();
    }

    /** The device language, e.g. "en". */
    public static String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /** The country of the device locale, e.g. "IN". */
    public static String getLocaleCountryCode() {
        return java.util.Locale.getDefault().getCountry();
    }

    // The markets where the share lists move LINE up: JP/US (LINE and Kik), TW (LINE beside
    // WeChat), ID (LINE as a second messenger). The context is not needed for the country code.
    public static boolean isLineKikRegion(android.content.Context context) {
        String country = getCountryCode();
        return isJapan(country) || isUnitedStates(country);
    }

    public static boolean isLineWeChatRegion(android.content.Context context) {
        return isTaiwan(getCountryCode());
    }

    public static boolean isLineSecondaryRegion(android.content.Context context) {
        return isIndonesia(getCountryCode());
    }

    /** Languages written in full-width characters: Chinese, Japanese, Korean. */
    public static boolean isFullWidthLanguage(String language) {
        // Case is ignored, so "ZH" matches too; a null language matches none.
        return "zh".equalsIgnoreCase(language) || "ja".equalsIgnoreCase(language) || "ko".equalsIgnoreCase(language);
    }
}
