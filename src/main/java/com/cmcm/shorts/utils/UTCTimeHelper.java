/*
 * Turns server timestamps given in seconds into display text: a today or yesterday label, a dotted
 * date, or a minute:second duration. It also keeps a server time base together with the local
 * clock time at which that base was received.
 */
package com.cmcm.shorts.utils;

import android.content.Context;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.shorts.R;

import java.util.Date;
import java.util.Locale;

public class UTCTimeHelper {
    private static long lastSyncTick;  // UTC time.(may crossed reboot.)
    private static long serverTimeBase;


    /**
     * Input is in seconds and is stored in milliseconds, so 1500 becomes 1500000. The local clock
     * reading marks when this base was taken.
     */
    public static void setServerTime(long serverTime) {
        lastSyncTick = System.currentTimeMillis();
        serverTimeBase = serverTime*1000;
    }

    /**
     * date is in seconds. Day comparisons use the device's default time zone through Date's year,
     * month and day-of-month getters.
     */
    public static String getRelativeDate(long date){
        long now = System.currentTimeMillis();
        Date validDate = new Date(date*1000);
        Date nowDate = new Date(now);

        Context context = BloodEyeApplication.getInstance();
        if(validDate.getYear()==nowDate.getYear() && validDate.getMonth()==nowDate.getMonth()
                && validDate.getDate()==nowDate.getDate())
            return context.getString(R.string.today);

        // The Date constructor is lenient, so on the first of a month, day 0 rolls back to the
        // previous month's last day.
        Date yesterday = new Date(nowDate.getYear(), nowDate.getMonth(), nowDate.getDate() - 1);
        if(validDate.getYear()==yesterday.getYear() && validDate.getMonth()==yesterday.getMonth()
                && validDate.getDate() == yesterday.getDate()){
            return context.getString(R.string.yesterday);
        }
        return DateUtil.dotDateFormat.format(validDate);
    }

    /**
     * Hours are computed but not printed: 3725 seconds gives hour 1, minute 2 and second 5, and
     * returns "02:05".
     */
    public static String formatDuration(long videoDurationSeconds) {
        long hour = videoDurationSeconds / 3600;
        long minute = (videoDurationSeconds - 3600 * hour) / 60;
        long second = videoDurationSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }
}
