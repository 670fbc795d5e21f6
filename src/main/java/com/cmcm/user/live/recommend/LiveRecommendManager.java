/*
 * Stores in app preferences how many times, and on which day, something was shown, and measures
 * whole days between a stored day key and today. A day key is the year followed by the day of
 * year, without padding. reset clears both preferences.
 */
package com.cmcm.user.live.recommend;

import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;

import java.util.Calendar;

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


    public static String getDateKey() {
        Calendar calendar = Calendar.getInstance();
        // Example: day 45 of 2024 gives "202445", and day 1 of 2025 gives "20251".
        return "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns 0 for an empty or unparsable key. Otherwise it returns the number of calendar days
     * from the stored key's date to today's.
     */
    public static int getDaysSince(String dateKey) {
        if (TextUtils.isEmpty(dateKey)) {
            return 0;
        }
        String today = getDateKey();
        long todayValue = 0;
        try {
            todayValue = parseDateKey(today);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }

        long prevValue = 0;
        try {
            prevValue = parseDateKey(dateKey);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
        // Both keys are parsed to local midnight, and rounding absorbs days of 23 or 25 hours
        // around clock changes. For "2024366" checked on day 1 of 2025, the result is 1.
        return (int) Math.round((todayValue - prevValue) / 86400000.0);
    }

    private static long parseDateKey(String key) throws NumberFormatException {
        // The first four characters are the year and the rest is the day of year, so a key needs
        // at least five characters.
        if (key.length() < 5) {
            throw new NumberFormatException(key);
        }
        int year = Integer.parseInt(key.substring(0, 4));
        int day = Integer.parseInt(key.substring(4));
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time-of-day fields, so the result is midnight at the start of that
        // day.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, day);
        return calendar.getTimeInMillis();
    }

    public static void reset() {
        setShowCount(0);
        // With an empty date stored, getDaysSince returns 0 for it.
        setShowDate("");
    }
}
