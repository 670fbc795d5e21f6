/*
 * Time helpers for display. They build relative "ago" labels from localized string resources,
 * minute-second and hour-minute-second clock strings, and a calendar-day difference.
 * getRelativeTime feeds formatElapsedSeconds, and daysBetween wraps daysBetweenDates, turning any
 * exception into 0.
 */
package com.cmcm.dynamic.presenter.util;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * 根据时间戳计算当前时间差,
     * @param unixtime 时间戳 单位s
     */
    public static String getRelativeTime(long unixtime) {
        // Converts the current time to seconds before subtracting, so unixtime must be in seconds.
        // A future timestamp gives a negative value and lands in the just-now branch.
        return formatElapsedSeconds(System.currentTimeMillis() / 1000 - unixtime);
    }

    /**
     *
     * @param time second
     */
    public static String formatElapsedSeconds(long time) {
        String timeStr;
        // Anything under five minutes, including negative input, reads as just now. Above that,
        // each bucket divides by a fixed unit, counting a month as 28 days and a year as 336 days.
        // For example, 7,200 s gives hour 2 and the several-hours string.
        if (time >= 60 * 5) {
            if (time < 3600) {
                int minute = (int) (time / 60);
                if (1 == minute) {
                    timeStr = BloodEyeApplication.getInstance().getString(R.string.one_minute_ago);
                } else {
                    timeStr = BloodEyeApplication.getInstance().getString(R
                            .string.several_minutes_ago, minute);
                }
            } else if (time < 3600 * 24) {
                int hour = (int) (time / 3600);
                if (1 == hour) {
                    timeStr = BloodEyeApplication.getInstance().getString(R.string.one_hour_ago);
                } else {
                    timeStr = BloodEyeApplication.getInstance().getString(R
                            .string.several_hours_ago, hour);
                }
            } else if (time < 3600 * 24 * 7) {
                int day = (int) (time / (3600 * 24));
                if (1 == day) {
                    timeStr = BloodEyeApplication.getInstance().getString(R.string.one_day_ago);
                } else {
                    timeStr = BloodEyeApplication.getInstance().getString(R
                            .string.several_days_ago, day);
                }
            } else if (time < 3600 * 24 * 7 * 4) {
                int week = (int) (time / (3600 * 24 * 7));
                if (1 == week) {
                    timeStr = BloodEyeApplication.getInstance().getString(R.string.one_week_ago);
                } else {
                    timeStr = BloodEyeApplication.getInstance().getString(R
                            .string.several_weeks_ago, week);
                }
            } else if (time < 3600 * 24 * 7 * 4 * 12) {
                int month = (int) (time / (3600 * 24 * 7 * 4));
                if (1 == month) {
                    timeStr = BloodEyeApplication.getInstance().getString(R.string.one_month_ago);
                } else {
                    timeStr = BloodEyeApplication.getInstance().getString(R
                            .string.several_months_ago, month);
                }
            } else {
                // The divisor of 29,030,400 seconds is built in long arithmetic.
                int year = (int) (time / (3600L * 24 * 7 * 4 * 12));
                if (1 == year) {
                    timeStr = BloodEyeApplication.getInstance().getString(R.string.one_year_ago);
                } else {
                    timeStr = BloodEyeApplication.getInstance().getString(R
                            .string.several_years_ago, year);
                }
            }
        } else {
            timeStr = BloodEyeApplication.getInstance().getString(R.string.time_desc_just_now);
        }
        return timeStr;
    }

    /**
     * Takes milliseconds and returns MM:SS, with minutes padded to at least two digits. The
     * remainder under one minute is left-padded to five digits, and its first two digits are the
     * seconds. For example, 125,500 ms gives minutes 2 and remainder 5,500, padded to 05500, so
     * the result is 02:05.
     */
    public static String formatMinuteSecond(long total) {
        String format = "";
        long minutes = total / (60 * 1000);
        String minute = minutes + "";
        long secondAndMs = total % (60 * 1000);
        String secondMsStr = "" + secondAndMs;
        if (minute.length() < 2) {
            minute = "0" + minutes;
        } else {
            minute = "" + minutes;
        }

        // A remainder of 0 becomes 00000, so whole minutes show :00.
        if (secondMsStr.length() == 4) {
            secondMsStr = "0" + secondAndMs;
        } else if (secondMsStr.length() == 3) {
            secondMsStr = "00" + secondAndMs;
        } else if (secondMsStr.length() == 2) {
            secondMsStr = "000" + secondAndMs;
        } else if (secondMsStr.length() == 1) {
            secondMsStr = "0000" + secondAndMs;
        }
        format = secondMsStr.trim().substring(0, 2);
        return minute + ":" + format;
    }

    /**
     * Formats a millisecond value as HH:mm:ss in UTC, so a duration under a day prints as elapsed
     * clock time. For example, 3,723,000 ms gives 01:02:03, and hours wrap after 24.
     */
    public static String formatTimeOfDay(long time) {
        String timeStr = "00:00:00";
        try {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            timeStr = simpleDateFormat.format(time);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return timeStr;
    }

    /**
     * new Date takes milliseconds, so both arguments are epoch milliseconds. The result counts
     * calendar-day boundaries in the default time zone, not 24-hour periods.
     */
    public static int daysBetween(long startUnixTime, long endUnixTime) {
        int days = 0;
        try {
            days = daysBetweenDates(new Date(startUnixTime), new Date(endUnixTime));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return days;
    }

    private static int daysBetweenDates(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        // Across years, adds the full length of each year from year1 up to year2 minus one, using
        // the Gregorian leap rule, then corrects by the day-of-year difference. For example, the
        // last day of a 365-day year to the first day of the next gives 365 + (1 - 365) = 1.
        if (year1 != year2) {
            int timeDistance = 0;
            for (int i = year1; i < year2; i++) {
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
                    timeDistance += 366;
                } else {
                    timeDistance += 365;
                }
            }
            return timeDistance + (day2 - day1);
        } else {
            System.out.println("判断day2 - day1 : " + (day2 - day1));
            return day2 - day1;
        }
    }
}
