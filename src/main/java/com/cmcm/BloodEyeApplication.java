package com.cmcm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cm.common.runtime.ApplicationDelegate;
import com.cm.crash.RuntimeCheck;
import com.cmcm.cmim.CMIMHelperInterface;
import com.cmcm.startup.ApplicationStartUpManager;
import com.torrovex.cmvideo.chat.cmim.CMIMHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrovex.push.PushHelper;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's Application: one instance per process, reached through getInstance(). onCreate runs
 * the startup tasks (crash handler, usage reporting, cloud config) and keeps track of the
 * activities: which are alive, which are started, which was resumed last, and the last steps of
 * each for the crash report.
 */
public class BloodEyeApplication extends Application {

    /** The last lifecycle steps of one activity, as the crash report shows them. */
    public static class ActivityCallSequence {
        public final String activityName;
        public String firstStep = "";
        public String secondStep = "";
        public String thirdStep = "";
        public String fourthStep = "";
        private int steps;

        ActivityCallSequence(String activityName) {
            this.activityName = activityName;
        }

        /** Fills the four steps in turn; once full, the oldest falls out. */
        void add(String step) {
            switch (steps) {
                case 0:
                    firstStep = step;
                    break;
                case 1:
                    secondStep = step;
                    break;
                case 2:
                    thirdStep = step;
                    break;
                case 3:
                    fourthStep = step;
                    break;
                default:
                    firstStep = secondStep;
                    secondStep = thirdStep;
                    thirdStep = fourthStep;
                    fourthStep = step;
                    break;
            }
            steps++;
        }
    }

    /** How many activity sequences the crash report keeps. */
    private static final int MAX_SEQUENCES = 10;
    private static final String PREFS = "bloodeye_app";
    private static final String KEY_PRIVACY = "privacy_enabled";

    private static BloodEyeApplication instance;

    public static int screenWidth;
    public static int screenHeight;
    /** Whether the user has accepted the privacy policy; kept in step with isPrivacyEnabled(). */
    public static boolean privacyAccepted;

    /** Activity to state: 2 started, 3 stopped. Set by BaseActivity and the others. */
    public final Map<Activity, Integer> activityStates = new WeakHashMap<>();
    /** The most recent activities first seen, oldest first, MAX_SEQUENCES at most. */
    public final ArrayList<ActivityCallSequence> activityCallSequences = new ArrayList<>();
    private final Map<Activity, ActivityCallSequence> sequenceOf = new WeakHashMap<>();
    /** Activities started and not yet destroyed, in the order of their first start. */
    private final Map<Activity, Boolean> liveActivities = new LinkedHashMap<>();
    private Activity topActivity;

    public long bootTime;
    public long foregroundStartTime;
    public long sessionStartTime;
    public long startTime;
    /** The folder IconConfig caches its webp files in, set by IconConfig on first use. */
    public String processName;

    public static BloodEyeApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApplicationDelegate.setApplication(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        privacyAccepted = isPrivacyEnabled();
        startTime = System.currentTimeMillis();
        registerActivityLifecycleCallbacks(new Tracker());
        String processName = getProcessName();
        RuntimeCheck.detectProcess(processName);
        // the IM SDK's helper, which the startup tasks' dump upload and every CMHttp request read
        CMIMHelperInterface.setInstance(new CMIMHelper());
        CMIMHelperInterface.getInstance().attachApplication(this);
        initImageLoader(this);
        ApplicationStartUpManager.runTasks(processName);
        PushHelper.init(this);
    }

    public static void initImageLoader(Context context) {
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public boolean isPrivacyEnabled() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_PRIVACY, false);
    }

    public void setPrivacyEnabled(boolean enabled) {
        privacyAccepted = enabled;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY, enabled).apply();
    }

    public void updateStartTime() {
        startTime = System.currentTimeMillis();
    }

    /** Activities started and not yet destroyed: a screen counts from its first start, so not during its own onCreate. */
    public synchronized int getActivityCount() {
        return liveActivities.size();
    }

    /** The activities in state 2 (started, not stopped yet): 0 means the app is in the background. */
    public synchronized int countStoppedActivities() {
        int n = 0;
        for (Integer state : activityStates.values()) {
            if (state != null && state == 2) {
                n++;
            }
        }
        return n;
    }

    public static boolean isInForeground() {
        return instance != null && instance.countStoppedActivities() > 0;
    }

    /** Whether a live activity of the class with this canonical name exists. */
    public synchronized boolean isActivityOpen(String canonicalName) {
        for (Activity activity : liveActivities.keySet()) {
            if (activity.getClass().getCanonicalName().equals(canonicalName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized Activity getTopActivity() {
        return topActivity;
    }

    public synchronized String getTopActivityName() {
        return topActivity == null ? null : topActivity.getClass().getCanonicalName();
    }

    public synchronized void finishAllActivities() {
        for (Activity activity : new ArrayList<>(liveActivities.keySet())) {
            activity.finish();
        }
    }

    public void exitApp() {
        finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onActivityStarted2(Activity activity, int pageFrom) {
        recordActivityCall(activity, 2, pageFrom);
    }

    public void onActivityStopped2(Activity activity, int pageFrom) {
        recordActivityCall(activity, 3, pageFrom);
    }

    /** Adds "state:pageFrom" to the activity's sequence, starting one if it has none. */
    public synchronized void recordActivityCall(Activity activity, int state, int pageFrom) {
        if (activity == null) {
            return;
        }
        ActivityCallSequence sequence = sequenceOf.get(activity);
        if (sequence == null) {
            sequence = new ActivityCallSequence(activity.getClass().getSimpleName());
            sequenceOf.put(activity, sequence);
            activityCallSequences.add(sequence);
            if (activityCallSequences.size() > MAX_SEQUENCES) {
                activityCallSequences.remove(0);
            }
        }
        sequence.add(sequence.activityName + ":" + state + ":" + pageFrom);
    }

    /** Version and process, for the crash report. */
    public String getAppInfo() {
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName + "(" + info.versionCode + ")";
        } catch (Exception e) {
        }
        return getPackageName() + " " + version + " " + getProcessName();
    }

    private final class Tracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (BloodEyeApplication.this) {
                liveActivities.put(activity, Boolean.TRUE);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (BloodEyeApplication.this) {
                topActivity = activity;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (BloodEyeApplication.this) {
                liveActivities.remove(activity);
                activityStates.remove(activity);
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        }
    }
}
