/*
 * Keeps one process-wide instance, created lazily from the application context, that holds the
 * state of the current live session: broadcaster id, live id, whether the user is broadcasting,
 * the user count and a start time in seconds. reportAction reads that state and sends one
 * broadcast trace through ShopInfoC.traceBroadcast. It also opens a private preferences file and
 * offers a static check for whether an installed package is enabled.
 */
package com.cmcm.user.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.cmcm.BloodEyeApplication;

/**
 *
 * 各种action上报
 */

public class ShopHandleMgr {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ShopHandleMgr instance;
    public SharedPreferences prefs;
    public boolean isEnabled;
    public long lastTime = 0;
    /**
     * Seconds since the epoch, because getElapsedSeconds subtracts it from currentTimeMillis
     * divided by 1000; 0 means no start time is set.
     */
    public long startTime;
    public int count;

    public String broadcasterId;
    public String liveId;
    public boolean isBroadcast;
    public int userCount;
    /**
     * 保存记录路径：/data/data/packageName/shared_prefs/packageName+_promote_msgtime.xml
     */
    private ShopHandleMgr(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        context = context.getApplicationContext();
        prefs = context.getSharedPreferences(context.getPackageName() + "_promote_msgtime", Context.MODE_PRIVATE);
    }

    public static ShopHandleMgr getInstance() {
        if (instance == null) {
            synchronized (ShopHandleMgr.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two instances.
                if (instance == null) {
                    instance = new ShopHandleMgr(BloodEyeApplication.getInstance());
                }
            }
        }

        return instance;
    }

    public static boolean isAppEnabled(Context context, String pkgName) {
        // pkgName must not be null, because isEmpty runs before the try block. A package the
        // manager does not know raises IllegalArgumentException and yields false, as do the
        // disabled states.
        if (context != null && !pkgName.isEmpty()) {
            PackageManager packageManager = context.getPackageManager();
            try {
                int state = packageManager.getApplicationEnabledSetting(pkgName);
                if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    return false;
                }
                return true;
            } catch (IllegalArgumentException | NullPointerException e) {
                return false;
            }
        }
        return false;
    }

    public final int getElapsedSeconds() {
        // For example, startTime 1000 and a current time of 1030 seconds give 30.
        if (startTime == 0) {
            return 0;
        }
        long cur = System.currentTimeMillis() / 1000;
        return (int) (cur - startTime);
    }

    public final void reportAction(int action) {
        int source;
        // Source 5 marks the broadcaster's side and 4 a viewer's; the truefalse field is always
        // sent as 0.
        if (isBroadcast) {
            source = 5;
        } else {
            source = 4;
        }
        ShopInfoC.traceBroadcast(source, 0, action, getElapsedSeconds(), userCount,
                broadcasterId, liveId);
    }



}
