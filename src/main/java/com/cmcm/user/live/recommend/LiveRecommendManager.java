package com.cmcm.user.live.recommend;

import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;

import java.util.Calendar;

/**
 * Every method is static and state lives in shared preferences. The singleton instance holds no
 * fields.
 */
public class LiveRecommendManager {
    private LiveRecommendManager() {
    }

    private static LiveRecommendManager instance;

    public static LiveRecommendManager getInstance() {
        if (instance == null) {
            synchronized (LiveRecommendManager.class) {
                if (instance == null) {
                    instance = new LiveRecommendManager();
                }
            }
        }
        return instance;
    }

    public static void setShowCount(int showCount) {
        ServiceConfigManager instance = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        instance.setIntPref("authorize_bind_or_recommend_show_count", showCount);
    }

    public static int getShowCount() {
        ServiceConfigManager instance = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        return instance.getIntPref("authorize_bind_or_recommend_show_count", 0);
    }

    public static void setShowDate(String dateKey) {
        ServiceConfigManager instance = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        instance.setStringPref("authorize_bind_or_recommend_show_date", dateKey);
    }


    /**
     * Year digits followed by the day of year without padding. Day 7 appends "7" and day 45
     * appends "45".
     */
    public static String getDateKey() {
        Calendar calendar = Calendar.getInstance();
        return "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns 0 for an empty or unparsable key. Otherwise it returns today's key minus the stored
     * one as plain integers.
     */
    public static int getDaysSince(String dateKey) {
        if (TextUtils.isEmpty(dateKey)) {
            return 0;
        }
        String today = getDateKey();
        int todayValue = 0;
        try {
            todayValue = Integer.valueOf(today);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }

        int prevValue = 0;
        try {
            prevValue = Integer.valueOf(dateKey);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
        return todayValue - prevValue;
    }

    /**
     * Clears the count to 0 and the date to empty, so getDaysSince then returns 0.
     */
    public static void reset() {
        setShowCount(0);
        setShowDate("");
    }
}
