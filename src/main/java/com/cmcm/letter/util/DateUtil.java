/*
 * Formats timestamps for display. It offers shared SimpleDateFormat patterns, a today or yesterday
 * label plus time, a short weekday name, and a today, tomorrow or month/day label. The formats are
 * built once at class load and shared by every caller. Loading the class reads the application
 * instance for localeDateFormat, and the labels read its string resources.
 */
package com.cmcm.letter.util;

import android.text.format.DateFormat;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    public static final java.text.DateFormat localeDateFormat = DateFormat.getDateFormat(BloodEyeApplication.getInstance());
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd");
    public static final SimpleDateFormat dotDateFormat = new SimpleDateFormat("yyyy.MM.dd");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd hh:mm a");
    public static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd hh:mm");
    public static final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("hh:mm");
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM.dd");
    public static final SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat dateTime24Format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    public static final SimpleDateFormat timeAmPmFormat = new SimpleDateFormat("hh:mm a");
    public static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");
    public static final SimpleDateFormat monthDayTime24Format = new SimpleDateFormat("MM-dd HH:mm");

    static {
        // Re-applies each pattern in its localized form for the default locale; timeAmPmFormat,
        // weekdayFormat and localeDateFormat keep their patterns as built.
        timeFormat.applyPattern(timeFormat.toLocalizedPattern());
        isoDateFormat.applyPattern(isoDateFormat.toLocalizedPattern());
        shortDateFormat.applyPattern(shortDateFormat.toLocalizedPattern());
        dotDateFormat.applyPattern(dotDateFormat.toLocalizedPattern());
        dateTimeFormat.applyPattern(dateTimeFormat.toLocalizedPattern());
        monthDayTimeFormat.applyPattern(monthDayTimeFormat.toLocalizedPattern());
        timeOnlyFormat.applyPattern(timeOnlyFormat.toLocalizedPattern());
        monthDayFormat.applyPattern(monthDayFormat.toLocalizedPattern());
        time24Format.applyPattern(time24Format.toLocalizedPattern());
        dateTime24Format.applyPattern(dateTime24Format.toLocalizedPattern());
        monthDayTime24Format.applyPattern(monthDayTime24Format.toLocalizedPattern());
    }

    /**
     * Returns a string describing 'time' as a time in terms of relative
     * time (Today, Yesterday), or the full date and time otherwise.
     *
     * @param time The date / time
     * @param current The current date/time
     * @return A string describing the time
     */
    public static String formatRelativeDate(long time, long current) {
        // The Date getters used below count years from 1900 and months from 0, in the default time
        // zone.
        Date givenDate = new Date(time);
        Date currDate = new Date(current);
        Calendar c = Calendar.getInstance();
        // Day 1 of the given date's month, so getActualMaximum yields that month's length, e.g. 31
        // for July or 28 or 29 for February.
        c.set(givenDate.getYear() + 1900, givenDate.getMonth(), 1);
        int maxDayInMonth = c.getActualMaximum(Calendar.DATE);

        // Same calendar day gives the today string plus a 12-hour time such as 09:05 AM, in locale
        // wording.
        if ((givenDate.getYear() == currDate.getYear())
                && (givenDate.getMonth() == currDate.getMonth())
                && (givenDate.getDate() == currDate.getDate())) {
            return BloodEyeApplication.getInstance().getString(R.string.trivia_today) + " " + timeAmPmFormat.format(givenDate);
        } else if ((givenDate.getYear() == currDate.getYear() - 1)
                && (givenDate.getMonth() == Calendar.DECEMBER)
                && (givenDate.getDate() == 31)
                && (currDate.getMonth() == Calendar.JANUARY)
                && (currDate.getDate() == 1)) {
            // Reached when the given day is Dec 31 of the year before and now is Jan 1; the next
            // branch can't see this because it requires the same year.
            return BloodEyeApplication.getInstance().getString(R.string.trivia_yesterday) + " " + timeAmPmFormat.format(givenDate);
        } else if ((givenDate.getYear() == currDate.getYear())
                && (givenDate.getMonth() == currDate.getMonth() - 1)
                && (givenDate.getDate() == maxDayInMonth)
                && (currDate.getDate() == 1)) {
            // Reached when the given date is the last day of the previous month in the same year
            // and today is the 1st, e.g. April 30 against May 1; maxDayInMonth supplies that last
            // day.
            return BloodEyeApplication.getInstance().getString(R.string.trivia_yesterday) + " " + timeAmPmFormat.format(givenDate);
        } else if ((givenDate.getYear() == currDate.getYear())
                && (givenDate.getMonth() == currDate.getMonth())
                && (givenDate.getDate() + 1 == currDate.getDate())) {
            // Reached for consecutive days inside one month, e.g. the 14th against the 15th;
            // earlier days, and later days other than today, fall to the full date-time format.
            return BloodEyeApplication.getInstance().getString(R.string.trivia_yesterday) + " " + timeAmPmFormat.format(givenDate);
        } else {
            // Other
            return dateTimeFormat.format(givenDate);
        }
    }

    /**
     * Synchronized because a SimpleDateFormat keeps mutable state while formatting, and this
     * instance is shared.
     */
    public static synchronized String formatTime(Date time) {
        return timeFormat.format(time);
    }

    /**
     * The short weekday name of a time given in epoch seconds, e.g. "Mon".
     */
    public static synchronized String getWeekDay(long seconds) {
        // Multiplies as a long, e.g. 86400 seconds becomes 86400000 ms, one day after the epoch.
        return weekdayFormat.format(new Date(seconds * 1000));
    }

    // takes seconds; returns today, tomorrow or MM/dd
    public static String formatDayLabel(long dataTime) {
        // Converted to milliseconds first; every check below uses the converted value.
        dataTime = dataTime * 1000;
        long curDate = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dataTime);
        Calendar currDate = Calendar.getInstance();
        currDate.setTimeInMillis(curDate);
        // Compares calendar day and year in the default time zone, so local midnight decides it,
        // not a 24-hour window; e.g. 23:50 yesterday and 00:10 today are different days.
        if (cal.get(Calendar.DAY_OF_YEAR) == currDate.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == currDate.get(Calendar.YEAR)) {
            return BloodEyeApplication.getInstance().getString(R.string.today);
        }

        long curdate = System.currentTimeMillis();
        Calendar curCal = Calendar.getInstance();
        curCal.setTimeInMillis(dataTime);
        Calendar nextDayCal = Calendar.getInstance();
        nextDayCal.setTimeInMillis(curdate);
        // Tomorrow means a day of year one past today's within the same year.
        boolean isTomorrow = (curCal.get(Calendar.DAY_OF_YEAR) == nextDayCal.get(Calendar.DAY_OF_YEAR) + 1) && (curCal.get(Calendar.YEAR) == nextDayCal.get(Calendar.YEAR));
        if (isTomorrow) {
            return BloodEyeApplication.getInstance().getString(R.string.trivia_screen_list_tomorrow);
        }
        Calendar callOnCal = Calendar.getInstance();
        callOnCal.setTimeInMillis(dataTime);
        int month = callOnCal.get(Calendar.MONTH);
        int day = callOnCal.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, so 1 is added before padding.
        month = month + 1;
        String monthStr = "";
        // Pads month and day to two digits, e.g. March 7 gives 03/07.
        if (month < 10) {
            monthStr += "0" + String.valueOf(month);
        } else {
            monthStr += String.valueOf(month);
        }
        monthStr += "/";
        if (day < 10) {
            monthStr += "0" + String.valueOf(day);
        } else {
            monthStr += String.valueOf(day);
        }

        return monthStr;
    }
}
