/*
 * Lazily created singleton with two static helpers. `markGuideViewShown` persists the
 * "home_guide_view_show" flag as true only if it is not already set. `prepareHomeData` only
 * obtains the `HomePageDataMgr` instance and always returns true.
 */
package com.cmcm.user;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.presenter.HomePageDataMgr;

public class HomeGuideManager {

    private static HomeGuideManager instance = null;

    /**
     * The lock is taken only while the instance is still null, and the second check stops two
     * threads from both creating one.
     */
    public static HomeGuideManager getInstance() {
        if (instance == null) {
            synchronized (HomeGuideManager.class) {
                if (instance == null) {
                    instance = new HomeGuideManager();
                }
            }
        }
        return instance;
    }

    private HomeGuideManager() {

    }

    public static void markGuideViewShown() {
        if (!ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("home_guide_view_show",false)) {
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("home_guide_view_show", true);
        }
    }

    public static boolean prepareHomeData() {
        HomePageDataMgr.getInstance();
        return true;
    }

}
