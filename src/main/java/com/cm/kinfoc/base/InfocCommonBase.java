package com.cm.kinfoc.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * What the usage-report client needs from the app: its context, storage, the common columns of
 * every row and a few stored times. The app sets its implementation in instance at start.
 */
public abstract class InfocCommonBase {

    public static InfocCommonBase instance;

    public static InfocCommonBase getInstance() {
        return instance;
    }

    public abstract Application getApplication();

    public abstract long getLastBatchReportTime();

    public abstract void setLastBatchReportTime(long time);

    public abstract File getStorageDir();

    public abstract String getFileMd5(File file);

    public abstract String getStreamMd5(InputStream is);

    public abstract boolean loadNativeLibrary();

    public abstract int getVersionCode();

    public abstract long getLastReportServerTime();

    public abstract void setLastReportServerTime(long time);

    public abstract double getPrimaryDoubleValue();

    public abstract int getRandomPercent();

    public abstract int getRandomReportInterval();

    public abstract double getSecondaryDoubleValue();

    public abstract int getPrimaryIntValue();

    public abstract int getSecondaryIntValue();

    /** The columns joined to every row. */
    public abstract Map<String, String> getPublicData();

    /** The columns of the service heartbeat row. */
    public abstract Map<String, String> getReportData();

    public Context getContext() {
        return getApplication();
    }

    /** Where the batch and cache files live, made if missing. */
    public File getDataDir() {
        File dir = new File(getStorageDir(), "kinfoc");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public Map<String, String> getCommonParams() {
        return getPublicData();
    }

    public Map<String, String> getServiceActiveParams() {
        return getReportData();
    }

    public boolean isInfocEnabled() {
        return true;
    }

    /** A new random value 0..99 for sampling. */
    public int nextSampleValue() {
        return getRandomPercent();
    }

    private SharedPreferences prefs() {
        return getApplication().getSharedPreferences("kinfoc", Context.MODE_PRIVATE);
    }

    public long getLastActiveTime() {
        return prefs().getLong("last_active_time", 0);
    }

    public void setLastActiveTime(long time) {
        prefs().edit().putLong("last_active_time", time).apply();
    }

    private DisplayMetrics metrics() {
        return getApplication().getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public int getDensityDpi() {
        return metrics().densityDpi;
    }
}
