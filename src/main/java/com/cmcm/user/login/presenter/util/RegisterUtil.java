package com.cmcm.user.login.presenter.util;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;

/**
 * Helpers of the phone register and log-in screens.
 */
public class RegisterUtil {

    /** Keeps the account being registered or logged in as the account manager's cached one. */
    public static void saveAccountAsCache(AccountInfo info) {
        AccountManager.getInstance().cachedAccount = info;
    }

    /** Whether the server marked this device as forbidden (ForbidDevPresenter stores it). */
    public static boolean isDeviceForbidden() {
        return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("device_forbidden", false);
    }
}
