/*
 * Schedules a repeating trivia reminder from cloud-configured daily time slots and shows it when
 * the alarm fires. After init, loadData reads the workday and weekend slot lists and a GMT hour
 * offset. postAlarm then picks the next slot and sets one exact AlarmManager broadcast. The alarm
 * receiver shows a notification or a dialog and re-runs postAlarm a minute later, so each alarm
 * schedules the next. Cloud-config updates and system time or time-zone changes call loadData
 * again, and loadData and postAlarm are synchronized on the single shared instance.
 */
package com.cmcm.live.presenter;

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
import com.cmcm.game.trivia.view.TriviaEntryDialog;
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

/**
 * One eager instance; init must run before any alarm or receiver work, since context stays null
 * until then.
 */
public class TriviaNotificationPresenter {
  //上班时间
  private List<AlarmBean> workdayTimes = new ArrayList<>(3);
  //周末时间
  private List<AlarmBean> weekendTimes = new ArrayList<>(2);
  private AlarmManager alarmManager;
  private TriviaTaskReceiver alarmReceiver;
  private DateSetReceiver timeChangedReceiver;
  private DataChangedReceiver dataChangedReceiver;
  private Context context;
  /**
   * Kept so the previous alarm can be cancelled before a new one is set; replaced on each
   * scheduling pass that reaches the AlarmManager.
   */
  private PendingIntent alarmIntent;
  /**
   * When false, alarms still chain one after another but nothing is shown.
   */
  private boolean showEnabled;
  private boolean isInit;
  /**
   * Whole-hour offset from GMT in which slot times are read; 0 when the config has no value.
   */
  private int timezoneOffset;
  private static final TriviaNotificationPresenter INSTANCE = new TriviaNotificationPresenter();

  public static TriviaNotificationPresenter getInstance() {
    return INSTANCE;
  }

  private TriviaNotificationPresenter() {

  }

  /**
   * Only the first call does work; later calls return at once, even with another context. The
   * application context is kept so the singleton holds no activity.
   */
  public final void init(Context context) {
    LogHelper.d("zxhtest_trivia","TriviaNotificationPresenter init isInit "+isInit);
    if (isInit) {
      return;
    }
    this.context = context.getApplicationContext();
    isInit = true;
    loadData();
    registerReceivers();
  }

  /**
   * An empty config string keeps the earlier list for that day type; a non-empty one replaces it
   * wholesale.
   */
  private synchronized void loadData() {
    LogHelper.d("zxhtest_trivia","TriviaNotificationPresenter loadData ");
    showEnabled = CloudConfigExtra.getIntValue(3,"clock","show",0) == 1;
    String workdayTimesStr = CloudConfigExtra.getStringValue(3,"clock","workingday","");
    String weekendTimesStr = CloudConfigExtra.getStringValue(3,"clock","weekend","");
    timezoneOffset = CloudConfigExtra.getIntValue(3,"clock","timezone",0);
    if(!TextUtils.isEmpty(workdayTimesStr)){
      workdayTimes.clear();
      parseTimeSlots(workdayTimesStr,workdayTimes);
    }
    if(!TextUtils.isEmpty(weekendTimesStr)) {
      weekendTimes.clear();
      parseTimeSlots(weekendTimesStr, weekendTimes);
    }
    // Reschedules at once so a changed config or clock takes effect.
    postAlarm();
  }


  private synchronized void postAlarm() {
    long currentTimeMillis = System.currentTimeMillis();
    // Builds an ID such as GMT+8 or GMT-5; positive offsets need the explicit plus sign.
    String timeZone = timezoneOffset >= 0 ? "+" + timezoneOffset : timezoneOffset + "";
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + timeZone));
    calendar.setTimeInMillis(currentTimeMillis);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int curWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
    int delayTimeMillis = -1;
    // Seconds are dropped, so the alarm lands at the slot plus the current seconds: at 09:59:30
    // with a 10:00 slot, now is 9:59, delay is 60000 and the alarm time is 10:00:30.
    int now = hour * 60 * 60 * 1000 + minute * 60 * 1000;
    List<AlarmBean> trivaTimes;
    boolean isNeedNextDay = false;
    // Today's sorted list yields the first slot at or after now, and a slot equal to the current
    // minute gives a delay of 0. If every slot has passed, isNeedNextDay ends true. If today's
    // list is empty it stays false and delay stays -1, so nothing is scheduled.
    if(curWeekDay != Calendar.SUNDAY && curWeekDay != Calendar.SATURDAY){
      for (AlarmBean entity : workdayTimes){
        if(entity.time >= now){
          isNeedNextDay = false;
          delayTimeMillis = (int)(entity.time - now);
          break;
        }
        isNeedNextDay = true;
      }
      // the day after Friday is a weekend day
      trivaTimes = curWeekDay == Calendar.FRIDAY ? weekendTimes : workdayTimes;
    }else{
      for (AlarmBean entity : weekendTimes){
        if(entity.time >= now){
          isNeedNextDay = false;
          delayTimeMillis = (int)(entity.time - now);
          break;
        }
        isNeedNextDay = true;
      }
      // the day after Saturday is still a weekend day, after Sunday a workday
      trivaTimes = curWeekDay == Calendar.SATURDAY ? weekendTimes : workdayTimes;
    }
    // trivaTimes holds the next day's list: weekend after Friday or Saturday, workday otherwise.
    if(isNeedNextDay){
      delayTimeMillis = calcDelayMillis(now,trivaTimes);
    }
    if(delayTimeMillis < 0){
        LogHelper.d("zxhtest_trivia","postAlarm error delayTimeMillis < 0 "+delayTimeMillis);
     return;
    }
    LogHelper.d("zxhtest_trivia","delayTimeMillis  "+delayTimeMillis);

    long alarmTime = currentTimeMillis + delayTimeMillis;
    LogHelper.d("zxhtest_trivia",
      "setAlarm code " + 10000 + " time " + alarmTime + " 时间 " + new Date(alarmTime));

    if(alarmManager == null) {
      alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    if (alarmManager != null) {
      // Cancelling first keeps at most one trivia alarm pending.
      if (alarmIntent != null) {
        alarmManager.cancel(alarmIntent);
      }
      Intent alarmIntent1 = new Intent();
      alarmIntent1.setAction("cm.cmcm.trivia.alarm");
      alarmIntent1.setPackage(context.getPackageName());
      // The planned time travels in the intent so the receiver can detect a late delivery.
      alarmIntent1.putExtra("time", alarmTime);
      alarmIntent = PendingIntent.getBroadcast(context, 10000, alarmIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
      // RTC does not wake a sleeping device, so delivery can lag; the receiver's ten-minute check
      // handles that.
      alarmManager.setExact(AlarmManager.RTC, alarmTime, alarmIntent);
    }
  }

  /**
   * Returns the millis from now until the first slot of beans on the next day, or -1 for an empty
   * list. The two lines reduce to dayMillis - now + first: at now 22:00 with a first slot of
   * 08:00, that is 86400000 - 79200000 + 28800000 = 36000000, ten hours.
   */
  private static int calcDelayMillis(int now,List<AlarmBean> beans){
    int delayTimeMillis = -1;
    if(beans.size() > 0){
      final int dayMillis = 24 * 60 * 60 * 1000;
      int add = (int)(dayMillis - (beans.get(beans.size()-1).time - beans.get(0).time));
      delayTimeMillis = (int)(beans.get(beans.size()-1).time - now + add);
    }
    return delayTimeMillis;
  }

  /**
   * Appends each valid HH:mm entry once, then sorts ascending so postAlarm can take the first slot
   * not yet passed and calcDelayMillis the first and last. Entries are not trimmed, so " 9:00"
   * after a comma-space fails to parse and is dropped.
   */
  private void parseTimeSlots(String timeStr,List<AlarmBean> beans){
    String[] times = timeStr.split(",");
    if(times.length > 0){
      for (String time : times){
        long millis = parseTimeToMillis(time);
        if(millis!=-1){
          AlarmBean entity = new AlarmBean(millis);
          if(!beans.contains(entity)){
            //ArrayList contain 底层是用 equal来判断的
            beans.add(entity);
          }

        }
      }
    }
    //排序
    Collections.sort(beans, new Comparator() {
      public int compare(Object lhs, Object rhs) {
        AlarmBean source = (AlarmBean)lhs;
        AlarmBean target = (AlarmBean)rhs;
        // For slot values within a day the difference fits in an int, so the narrowed result keeps
        // its sign.
        return  (int)(source.time - target.time);
      }
    });
  }

  /**
   * Returns -1 for any entry lacking a colon or having non-numeric parts, since the exception is
   * caught; hours and minutes are not range checked, so 25:00 is accepted.
   */
  private static long parseTimeToMillis(String timeStr){
    long millis = -1;
    try {
      String[] time = timeStr.split(":");
      long hour = Integer.valueOf(time[0]);
      long min = Integer.valueOf(time[1]);
      millis =  hour * 60 * 60 * 1000 + min * 60 * 1000;
    }catch (Exception e){
      e.printStackTrace();
    }
    return millis;
  }

  /**
   * One slot as millis after midnight; equality and hash use time and code, which lets
   * parseTimeSlots skip duplicate times.
   */
  final class AlarmBean {

    public AlarmBean(long time) {
      this.time = time;
    }
    public long time;
    public int code = 10000;

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AlarmBean)) return false;

      AlarmBean that = (AlarmBean) o;

      if (code != that.code) return false;
      return time == that.time;

    }

    @Override public int hashCode() {
      int result = code * 31;
      return (int) (time ^ (time >>> 32)) + result;
    }

    @Override public String toString() {
      return "AlarmBean{" +
        "code=" + code +
        ", time=" + time +
        '}';
    }
  }


  /**
   * All receivers are registered at runtime on the application context, so alarms and updates are
   * handled only while this process is alive.
   */
  private void registerReceivers(){
    registerAlarmReceiver();
    registerDataChangeReceiver();
    registerTimeChangedReceiver();
  }

  /**
   * 注册系统时间修改监听器
   */
  private void registerTimeChangedReceiver() {
    LogHelper.d("zxhtest_trivia","registerTimeChangedReceiver");
    // Any earlier instance is unregistered first so a broadcast is not delivered twice; the other
    // two register methods follow the same pattern.
    if(timeChangedReceiver!=null){
      context.unregisterReceiver(timeChangedReceiver);
    }
    timeChangedReceiver = new DateSetReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    context.registerReceiver(timeChangedReceiver, intentFilter);
  }

  private void registerAlarmReceiver(){
    LogHelper.d("zxhtest_trivia","registerAlarmReceiver");
    if(alarmReceiver!=null){
      context.unregisterReceiver(alarmReceiver);
    }
    alarmReceiver = new TriviaTaskReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("cm.cmcm.trivia.alarm");
    context.registerReceiver(alarmReceiver, intentFilter);
  }

  private void registerDataChangeReceiver(){
    LogHelper.d("zxhtest_trivia","registerCloudDataChangeReceiver");
    if(dataChangedReceiver!=null){
      context.unregisterReceiver(dataChangedReceiver);
    }
    dataChangedReceiver = new DataChangedReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.cmplay.activesdk.cloud_cfg.update");
    context.registerReceiver(dataChangedReceiver,intentFilter);
  }

  /**
   * Reacts only to the cloud-config update action, then reloads slots and reschedules.
   */
  final class DataChangedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null &&
        intent.getAction().contentEquals("com.cmplay.activesdk.cloud_cfg.update")) {
        LogHelper.d("zxhtest_trivia","DataChangedReceiver onReceive");
        loadData();
      }
    }
  }


  /**
   * The pending alarm was computed from the old clock or zone, so loadData recomputes it.
   */
  final class DateSetReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      LogHelper.d("zxhtest_trivia","DateSetReceiver onReceive");
      loadData();
    }
  }

  /**
   * 报警广播接收
   */
  final class TriviaTaskReceiver extends BroadcastReceiver {
    /**
     * Schedules the next alarm, drops deliveries more than ten minutes from the planned time, and
     * otherwise shows one of four random texts if enabled.
     */
    @Override
    public final void onReceive(final Context context, Intent intent) {
      if (
        intent != null && "cm.cmcm.trivia.alarm".equals(intent.getAction())) {
        long time = intent.getLongExtra("time", 0);
        LogHelper.d("zxhtest_trivia",
          "TriviaTaskReceiver onReceive time " + System.currentTimeMillis()+" Alarm time "+time);

        //post下一轮
        MainThreadHandler.postDelayed(new Runnable() {
          // The one-minute delay moves now past the slot that just fired, so postAlarm picks the
          // following slot instead of the same one.
          @Override
          public void run() {
            postAlarm();
          }
        }, 60 * 1000);

        long currentTime = System.currentTimeMillis();
        //异常情况 Alarm 递送延迟
        final int max_deliver_delay_time = 10 * 60 * 1000;
        // The absolute value covers both a late delivery and a clock moved back after scheduling;
        // the next alarm is already posted, so only the display is skipped.
        if(Math.abs(currentTime - time) > max_deliver_delay_time){
          LogHelper.d("zxhtest_trivia","TriviaTaskReceiver onReceive invalid error delay >> "+Math.abs(currentTime - time));
          return;
        }

        if (showEnabled) {

          Random random = new Random();
          // Values 0 to 3 map to the four cases, so default is never reached.
          int res = random.nextInt(4);
          String showText = "";
          switch (res) {
            case 0:
              showText = BloodEyeApplication.getInstance().getString(R.string.trivia_notify_content_1);

              break;

            case 1:
              showText = BloodEyeApplication.getInstance().getString(R.string.trivia_notify_content_2);

              break;
            case 2:
              showText = BloodEyeApplication.getInstance().getString(R.string.trivia_notify_content_3);

              break;
            case 3:
              showText = BloodEyeApplication.getInstance().getString(R.string.trivia_notify_content_4);
              break;
            default:
              break;
          }

          // A background app gets a system notification; a foreground app gets the in-app dialog.
          if(isAppInBackground(context)){
            NotificationCommon.showLocalNotify(8,TriviaNotificationPresenter.this.context.getString(R.string.cheez),showText);
          }else{
            TriviaEntryDialog.show(showText);
          }
        }

      }
    }

    /**
     * Matches the process named after the package. Background or service importance counts as
     * background, any other as foreground, and no match returns false, which leads to the dialog.
     */
    private boolean isAppInBackground(Context context) {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        if (appProcess.processName.equals(context.getPackageName())) {
          if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
            return true;
          } else if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE){
            return true;
          }else{
            return false;
          }
        }
      }
      return false;
    }
  }


}
