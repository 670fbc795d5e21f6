/*
 * Keeps one local sign-in reminder alarm armed, driven by cloud config. loadData reads working-day
 * and weekend times of day, a GMT hour offset and a show switch, then parses the times into sorted
 * lists. scheduleAlarm arms one exact AlarmManager broadcast for the next slot. AlarmReceiver
 * handles that broadcast: it reschedules a minute later and shows a random reminder text only if
 * showing is enabled, the broadcast is on time and the app's process is in the background. Cloud
 * config updates and clock or time zone changes rerun loadData, which reschedules.
 */
package com.cmcm.pullnew.presenter;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.shorts.R;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class SignInNotificationPresenter {
    /**
     * Eagerly created singleton that holds all the state below.
     */
    private static final SignInNotificationPresenter instance = new SignInNotificationPresenter();
    /**
     * Same value as the 20000 request code used for the PendingIntent in scheduleAlarm. Every
     * AlarmBean carries it.
     */
    private static final int SIGN_IN_ALARM_CODE = 20000;
    private String tag = SignInNotificationPresenter.class.getSimpleName();
    private boolean initialized;
    /**
     * True only when the cloud key show is 1. It gates the notification, not the scheduling.
     */
    private boolean showEnabled;
    /**
     * Whole-hour offset from GMT in which configured times are read, so 8 means GMT+8.
     */
    private int timeZoneOffset;
    /**
     * Times of day in milliseconds since midnight, sorted ascending and without duplicates.
     */
    private List<AlarmBean> workingDayAlarms = new ArrayList<>(3);
    private List<AlarmBean> weekendAlarms = new ArrayList<>(2);

    private Context context;
    private AlarmManager alarmManager;
    /**
     * Last armed broadcast, kept so that a reschedule can cancel it first.
     */
    private PendingIntent pendingIntent;
    private AlarmReceiver    alarmReceiver;
    private CloudConfigReceiver cloudConfigReceiver;
    private TimeChangedReceiver timeChangedReceiver;

    private SignInNotificationPresenter() {
    }

    public static SignInNotificationPresenter getInstance() {
        return instance;
    }

    public final void init(Context context) {
        LogHelper.d(tag, "SignInNotificationPresenter init isInit " + initialized);
        // Later calls return at once, so only the first call's context and receivers are used.
        if (initialized) {
            return;
        }
        // The application context is kept because the singleton outlives any single component.
        this.context = context.getApplicationContext();
        initialized = true;
        // Config is loaded and the first alarm is armed before any receiver is registered.
        loadData();
        LogHelper.d(tag, "registerAlarmReceiver");
        if (this.alarmReceiver != null) {
            this.context.unregisterReceiver(this.alarmReceiver);
        }
        this.alarmReceiver = new AlarmReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // This action matches the intent that scheduleAlarm builds and sends to this package.
        intentFilter.addAction("cm.cmcm.signIn.alarm");
        this.context.registerReceiver(this.alarmReceiver, intentFilter);

        LogHelper.d(tag, "registerCloudDataChangeReceiver");
        if (this.cloudConfigReceiver != null) {
            this.context.unregisterReceiver(this.cloudConfigReceiver);
        }
        this.cloudConfigReceiver = new CloudConfigReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.cmplay.activesdk.cloud_cfg.update");
        this.context.registerReceiver(this.cloudConfigReceiver, intentFilter1);

        LogHelper.d(tag, "registerTimeChangedReceiver");
        if (this.timeChangedReceiver != null) {
            this.context.unregisterReceiver(this.timeChangedReceiver);
        }
        this.timeChangedReceiver = new TimeChangedReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        // A manual clock or zone change moves when the next slot falls, so the alarm must be
        // recomputed.
        intentFilter2.addAction("android.intent.action.TIME_SET");
        intentFilter2.addAction("android.intent.action.TIMEZONE_CHANGED");
        this.context.registerReceiver(this.timeChangedReceiver, intentFilter2);
    }

    /**
     * Synchronized with scheduleAlarm, so a reload and a delayed reschedule do not interleave on
     * the lists.
     */
    private synchronized void loadData() {
        LogHelper.d(tag, "SignInNotificationPresenter loadData ");

        // Every setting comes from the clock1 section of cloud config. The defaults are off, empty
        // strings and offset 0.
        int show = CloudConfigExtra.getIntValue(
                Integer.valueOf(3), "clock1", "show", 0);
        showEnabled = show == 1;
        String workingdayTime = CloudConfigExtra.getStringValue(
                Integer.valueOf(3), "clock1", "workingday", "");
        String weekendTime = CloudConfigExtra.getStringValue(
                Integer.valueOf(3), "clock1", "weekend", "");
        timeZoneOffset = CloudConfigExtra.getIntValue(
                Integer.valueOf(3), "clock1", "timezone", 0);
        // An empty working-day string keeps the previously parsed list instead of clearing it.
        if (!TextUtils.isEmpty(workingdayTime)) {
            workingDayAlarms.clear();
            parseTimes(workingdayTime, this.workingDayAlarms);
        }

        if (!TextUtils.isEmpty(weekendTime)) {
            weekendAlarms.clear();
            parseTimes(weekendTime, this.weekendAlarms);
        }

        // Runs even when show is off, so the alarm keeps cycling and only the notification is
        // suppressed.
        scheduleAlarm();
    }

    private synchronized void scheduleAlarm() {
        List<AlarmBean> alarmList;
        int delayTimeMillis;
        long nowTimeMillis = System.currentTimeMillis();
        String timeZone;
        // Builds ids such as GMT+8 or GMT-5. The plus is added by hand because a positive int
        // prints without a sign.
        if (timeZoneOffset >= 0) {
            timeZone = "+" + timeZoneOffset;
        } else {
            timeZone = "" + timeZoneOffset;
        }
        TimeZone tz = TimeZone.getTimeZone("GMT" + timeZone);
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(nowTimeMillis);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteOfDay = calendar.get(Calendar.MINUTE);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Milliseconds since midnight in that zone, with seconds dropped, so 14:30 gives
        // 52,200,000.
        int now = hourOfDay * 3600 * 1000 + minuteOfDay * 60 * 1000;
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            AlarmBean nextAlarm = findNextAlarm(now, weekendAlarms);
            if (nextAlarm != null) {
                // For example, now at 14:30 and a next slot at 20:00 (72,000,000) give 19,800,000
                // ms, which is 5.5 hours.
                delayTimeMillis = (int)(nextAlarm.time - now);
            } else {
                // no alarm left today: use the first alarm of tomorrow's list
                alarmList = workingDayAlarms;
                // Saturday's tomorrow is Sunday, so the weekend list is used. Sunday rolls over to
                // the working-day list.
                if (dayOfWeek == Calendar.SATURDAY) {
                    alarmList = weekendAlarms;
                }
                delayTimeMillis = computeDelay(now, alarmList);
            }
        } else {
            AlarmBean nextAlarm = findNextAlarm(now, workingDayAlarms);
            if (nextAlarm != null) {
                delayTimeMillis = (int)(nextAlarm.time - now);
            } else {
                // no alarm left today: use the first alarm of tomorrow's list
                alarmList = workingDayAlarms;
                // Friday is the only working day whose tomorrow uses the weekend list.
                if (dayOfWeek == Calendar.FRIDAY) {
                    alarmList = weekendAlarms;
                }
                delayTimeMillis = computeDelay(now, alarmList);
            }
        }
        // Only computeDelay's -1 for an empty list reaches this point. The method returns before
        // cancelling, leaving any earlier alarm as it was.
        if (delayTimeMillis < 0) {
            LogHelper.d(tag, "postAlarm error delayTimeMillis < 0 " + delayTimeMillis);
            return;
        }
        LogHelper.d(tag, "delayTimeMillis  " + delayTimeMillis);
        // The delay is added to the full current time, so the fire time keeps the seconds that now
        // dropped.
        long time = nowTimeMillis + delayTimeMillis;

        LogHelper.d(tag, "setAlarm code " + 20000 + " time " + time
                + " 时间 " + new Date(time));

        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if (alarmManager != null) {
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }

            Intent intent = new Intent();
            intent.setAction("cm.cmcm.signIn.alarm");
            intent.setPackage(context.getPackageName());
            // The planned time travels with the broadcast so that AlarmReceiver can measure how
            // late it arrived.
            intent.putExtra("time", time);
            pendingIntent = PendingIntent.getBroadcast(context, 20000,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC does not wake the device, so delivery can be delayed until the device wakes.
            alarmManager.setExact(AlarmManager.RTC, time, pendingIntent);
        }
    }

    /**
     * 计算闹钟时间与当前时间之间的延迟时间
     *
     * @param day24hourDelayMillis 一天中某个时刻的距离 [0：00---24:00] 单位毫秒
     */
    private static int computeDelay(int day24hourDelayMillis, List<AlarmBean> list) {
        // An empty list yields -1, which scheduleAlarm treats as nothing to schedule.
        if (list.size() <= 0) {
            return -1;
        }
        int day24hour = 24 * 3600 * 1000;
        // 24h minus the span from first to last slot is the wrap-around gap, so the result equals
        // first + 24h - now. For example, now 23:00 and first slot 09:00 give 36,000,000 ms, ten
        // hours.
        int interallDelay = (int)(day24hour - (list.get(list.size() - 1).time - list.get(0).time));
        return (int)(list.get(list.size() - 1).time - day24hourDelayMillis + interallDelay);
    }

    private static AlarmBean findNextAlarm(int day24hour, List<AlarmBean> alarm) {
        // The list is sorted, so the first slot at or after now is the earliest one. A slot equal
        // to now counts and gives a delay of 0.
        if (alarm != null && alarm.size() > 0) {
            for (AlarmBean alarmBean : alarm) {
                if (alarmBean.time >= day24hour) {
                    return alarmBean;
                }
            }
        }
        return null;
    }

    private void parseTimes(String workingDayTime, List<AlarmBean> list) {
        // Expects comma-separated H:mm entries such as "9:00,12:30". Entries that fail to parse
        // are skipped.
        String[] timeArray = workingDayTime.split(",");
        if (timeArray.length > 0) {
            for (String time : timeArray) {
                long timeMillis = parseTime(time);
                if (timeMillis != -1) {
                    AlarmBean alarmTime = new AlarmBean(timeMillis);
                    // Duplicates are dropped. Since every bean carries the same code, equality
                    // comes down to the time.
                    if (!list.contains(alarmTime)) {
                        list.add(alarmTime);
                    }
                }
            }
        }
        // Ascending order is what findNextAlarm and computeDelay rely on.
        Collections.sort(list, new Comparator() {
            @Override
            public final int compare(Object alarmBean1, Object alarmBean2) {
                return (int)(((AlarmBean)alarmBean1).time - ((AlarmBean)alarmBean2).time);
            }
        });
    }

    private static long parseTime(String time) {
        try {
            String[] split = time.split(":");
            // For example, "12:30" gives 12 * 3,600,000 + 30 * 60,000 = 45,000,000. A missing
            // colon, spaces or non-digits throw and yield -1.
            return Integer.valueOf(split[0]) * 3600 * 1000L + Integer.valueOf(split[1]) * 60 * 1000L;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * One slot's time of day in milliseconds. equals and hashCode let parseTimes skip duplicates.
     */
    final class AlarmBean {
        public int    code = SIGN_IN_ALARM_CODE;
        public long   time;

        public AlarmBean(long time) {
            this.time = time;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AlarmBean)) {
                return false;
            }
            AlarmBean a = (AlarmBean)o;
            if (code != a.code) {
                return false;
            }
            return time == a.time;
        }

        @Override
        public final int hashCode() {
            int result = code * 31;
            int timeHash = (int)(time ^ (time >>> 32));
            return result + timeHash;
        }

        @Override
        public final String toString() {
            return "AlarmBean{" +
                    "code=" + code +
                    ", time=" + time +
                    '}';
        }
    }

    final class CloudConfigReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().contentEquals("com.cmplay.activesdk.cloud_cfg.update")) {
                LogHelper.d(tag, "DataChangedReceiver onReceive");
                // Re-reads every setting and reschedules from the new values.
                loadData();

            }
        }
    }

    final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null || !"cm.cmcm.signIn.alarm".equals(intent.getAction())) {
                return;
            }
            // Becomes 0 when the extra is absent, which the lateness check below then rejects.
            long time = intent.getLongExtra("time", 0L);
            LogHelper.d(tag, "SignInTaskReceiver onReceive time "
                    + System.currentTimeMillis() + " Alarm time " + time);
            // Waits a minute because, run now, the minute-truncated clock would still equal this
            // slot and findNextAlarm would pick it again with a delay of 0.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    scheduleAlarm();
                }
            }, 60 * 1000L);
            // A broadcast more than ten minutes off its planned time shows nothing. The reschedule
            // above is already posted.
            long abs = Math.abs(System.currentTimeMillis() - time);
            if (abs > 10 * 60 * 1000) {
                LogHelper.d(tag, "SignInTaskReceiver onReceive invalid error delay >> " + abs);
                return;
            }

            if (showEnabled) {
                Random random = new Random();
                // A random index picks which reminder text is shown.
                int notifyIndex = random.nextInt(4);
                String contentText = "";
                switch (notifyIndex) {
                    case 0:
                        contentText = BloodEyeApplication.getInstance().getString(R.string.sign_in_notify_content_1);
                        break;
                    case 1:
                        contentText = BloodEyeApplication.getInstance().getString(R.string.sign_in_notify_content_2);
                        break;
                    case 2:
                        contentText = BloodEyeApplication.getInstance().getString(R.string.sign_in_notify_content_3);
                        break;
                    case 3:
                        contentText = BloodEyeApplication.getInstance().getString(R.string.sign_in_notify_content_4);
                        break;
                    case 4:
                        contentText = BloodEyeApplication.getInstance().getString(R.string.sign_in_notify_content_5);
                        break;
                }
                // The notification appears only when the app is not in front.
                if (isAppInBackground(context)) {
                    NotificationCommon.showLocalNotify(10, SignInNotificationPresenter.this.context.getString(R.string.cheez), contentText);
                }
            }

        }

        private boolean isAppInBackground(Context context) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
                // Only BACKGROUND or SERVICE importance counts as background. Other levels, or no
                // matching process, give false.
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    final class TimeChangedReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            LogHelper.d(tag, "DateSetReceiver onReceive");
            // Any clock or zone change reloads the config, which also reschedules the alarm.
            loadData();
        }
    }
}
