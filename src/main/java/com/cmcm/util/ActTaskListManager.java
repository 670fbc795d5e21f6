package com.cmcm.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens of one flow (log-in, sign-up) registered as they open, so the whole flow can be
 * closed at once when it ends.
 */
public class ActTaskListManager {

    private static ActTaskListManager instance;

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    private ActTaskListManager() {
    }

    public static synchronized ActTaskListManager getInstance() {
        if (instance == null) {
            instance = new ActTaskListManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** Finishes every registered screen that is still open and forgets them all. */
    public synchronized void finishAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    public void clearTaskList() {
        finishAll();
    }

    public void clear() {
        finishAll();
    }
}
