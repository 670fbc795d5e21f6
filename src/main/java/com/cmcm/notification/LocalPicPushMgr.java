/*
 * Holds one lazily created shared instance and a static check that reads the saved
 * login_complete_once flag, which is false when it was never stored.
 */
package com.cmcm.notification;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;

public class LocalPicPushMgr {
    private static LocalPicPushMgr instance;

    public static LocalPicPushMgr getInstance() {
        synchronized (LocalPicPushMgr.class) {
            if (instance == null) {
                synchronized (LocalPicPushMgr.class) {
                    instance = new LocalPicPushMgr();
                }
            }
            return instance;
        }
    }

    static boolean hasLoggedInOnce() {
        return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("login_complete_once", false);
    }

}
