package com.cmcm.user.config;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

import java.util.Calendar;

/**
 * Watch count and live time are kept in memory;
 * the grade counters are reset in the service config when the app version changes.
 */
public class GradeManager {
    private static volatile GradeManager instance = null;

    /**
     * These counters are static and kept only in memory, so each process starts them at 0.
     */
    private static boolean enabled;
    private static int watchCount, closeCount;
    private static long liveTimeCount;

    /**
     * On the first access after the app version changes, the stored grade counters and the
     * in-memory counts are reset to 0. The new version is stored before the compare, so this runs
     * once per version. With no stored version the default equals the current one, so nothing is
     * reset.
     */
    private GradeManager() {
        String verCode = LoginDataHelper.getApkVersion();
        String lastVer = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("grade_apk_ver", LoginDataHelper.getApkVersion());
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("grade_apk_ver", verCode);
        if (!verCode.equalsIgnoreCase(lastVer)) {
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref("grade_first_close_time", 0);
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("grade_close_count", 0);
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref("grade_live_time_count", 0);
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("grade_live_count",0);
            closeCount = 0;
            watchCount = 0;
            liveTimeCount = 0;
        }
    }

    /**
     * Double-checked locking; instance is volatile so other threads see it fully built.
     */
    public static GradeManager getInstance() {
        if (instance == null) {
            synchronized (GradeManager.class) {
                if (instance == null) {
                    instance = new GradeManager();
                }
            }
        }
        return instance;
    }

    public static void setEnabled(boolean enabledCfg) {
        enabled = enabledCfg;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Counts a watch and stores today's watch count.
     */
    public static void recordWatch() {
        watchCount += 1;
        Calendar cal = Calendar.getInstance();
        // Year and day of year are joined with no separator.
        String today = "" + cal.get(Calendar.YEAR) + cal.get(Calendar.DAY_OF_YEAR);
        Calendar cal1 = Calendar.getInstance();
        // With no stored date the default is today, so the first watch stores the in-memory count.
        // On a new day the stored count and watchCount in memory both start again at 1.
        if (today.equals(ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref("checkin_live_time", "" + cal1.get(Calendar.YEAR) + cal1.get(Calendar.DAY_OF_YEAR)))) {
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("checkin_watch_count", watchCount);
        } else {
            watchCount = 1;
            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("checkin_watch_count", 1);
        }

        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("checkin_live_time", today);
    }

    public static void addLiveTime(long totalTime) {
        // Only added in memory; this method stores nothing.
        liveTimeCount += totalTime;
    }

}
