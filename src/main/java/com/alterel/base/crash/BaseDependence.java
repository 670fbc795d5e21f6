/*
 * Describes, for crash handling, what the host app must supply: abstract getters and setters for
 * product identity, logging names, feedback counters and process control, which a subclass
 * implements. Static helpers read package, version, Android ID and home-screen label straight from
 * a Context, with no instance needed. The concrete instance methods build storage paths and device
 * details on top of getContext() and getLogPrefix(), so both must work before those methods are
 * called. Crash and last-handled times persist in the private "crash_handler" shared preferences.
 */
package com.alterel.base.crash;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

public abstract class BaseDependence {
	public abstract Context getContext();

	public abstract String getProductId();

	public abstract int getVersionCode(Context arg);

	public abstract String getSdkVersion();

	public abstract String getProcessName();

	public abstract String getCommonsInfo();

	public abstract String getLogPrefix();

	public abstract String getLiveTag();

	public abstract String getChannel();

	public abstract void setConfigTime(long configTime);

	public abstract long getCrashFeedbackInterval();

	public abstract void setCrashFeedbackInterval(long time);

	public abstract int getBugFeedCount();

	public abstract void setBugFeedCount(int count);

	public abstract long getBugFeedTime();

	public abstract void setBugFeedTime(long time);

	public abstract String getAppInfo();

	public abstract String getVersionFileName();

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Gets the package name through a ComponentName built from the context's own class, then
	 * formats it as name(code), e.g. "2.1(210)"; any failure yields null.
	 */
	public static String getAppVersion(Context context) {
		ComponentName comp = new ComponentName(context, context.getClass());
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			return pinfo.versionName + "(" + pinfo.versionCode + ")";
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns "" only when the lookup throws; otherwise it returns whatever the settings lookup
	 * gives.
	 */
	public static String getAndroidId(Context context) {
		String r = "";
		try {
			r = Settings.System.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return r;
	}

	public abstract void killProcess();

	public abstract String getActivityTrace();
	
	public abstract String getEnvPath();

	/**
	 * Resolves the default handler of the home intent and returns its label. It returns null when
	 * the context, package manager or resolved activity info is missing, and "" when the match
	 * belongs to the "android" package.
	 */
	public static String getLauncherLabel(Context context) {
	    String pkg = null;
	    if (context != null) {
	        PackageManager packageMgr = context.getPackageManager();
	        if (packageMgr != null) {
	            Intent intent = new Intent(Intent.ACTION_MAIN);
	            intent.addCategory(Intent.CATEGORY_HOME);
	            ResolveInfo resolveInfo = packageMgr.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
	            if (resolveInfo != null && resolveInfo.activityInfo != null
	                    && resolveInfo.activityInfo.packageName != null) {
	                if (resolveInfo.activityInfo.packageName.equals("android")) {
	                    pkg = "";
	                } else {
	                    pkg = resolveInfo.activityInfo.loadLabel(packageMgr)
	                            .toString();
	                }
	            }
	        }
	    }
	    return pkg;
	}

	/** Where the crash files go; ends with "/" so the kinds can be appended ("dump/", "anr/"...). */
	public String getCrashDir() {
		return getRootDir() + "crash/";
	}

	/** The app's private files folder, ending with "/". */
	public String getRootDir() {
		return getContext().getFilesDir().getAbsolutePath() + "/";
	}

	/** The sub folder of the log folder that FileLogger writes to. */
	public String getLogSubDir() {
		// With the prefix "crash_" this is "/crash_"; the leading "/" lets it be appended directly
		// to a folder path.
		return "/" + getLogPrefix();
	}

	public String getLoggerName() {
		return getPackageName(getContext());
	}

	/** The version name of the app. */
	public String getProductVersion() {
		return getVersionName(getContext());
	}

	/**
	 * Returns "" rather than null when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		// Falls back to the package name when the label is null.
		return label == null ? context.getPackageName() : label.toString();
	}

	public String getCountry() {
		return java.util.Locale.getDefault().getCountry();
	}

	/** The version of the SQLite library on the device. */
	public String getSqliteVersion() {
		// create(null) opens a throwaway in-memory database only to query the library version; the
		// finally block closes it even if the query throws.
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
		try {
			return android.database.DatabaseUtils.stringForQuery(db, "select sqlite_version()", null);
		} finally {
			db.close();
		}
	}

	public String getRomInfo() {
		// Build display id and fingerprint, joined by one space.
		return android.os.Build.DISPLAY + " " + android.os.Build.FINGERPRINT;
	}

	/** The signed-in user, "" when none; the app's dependence tells. */
	public String getUserId() {
		return "";
	}

	/** The screen in front when the crash happened, "" when unknown; the app's dependence tells. */
	public String getForegroundActivity() {
		return "";
	}

	/**
	 * Looked up again on every call; crash time and last-handled time share this one preferences
	 * file.
	 */
	private android.content.SharedPreferences prefs() {
		return getContext().getSharedPreferences("crash_handler", Context.MODE_PRIVATE);
	}

	public void setCrashTime(long time) {
		prefs().edit().putLong("crash_time", time).apply();
	}

	public long getLastHandledTime() {
		return prefs().getLong("last_handled_time", 0);
	}

	public void setLastHandledTime(long time) {
		prefs().edit().putLong("last_handled_time", time).apply();
	}
}
