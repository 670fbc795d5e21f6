/*
 * Implements the crash handler's host dependence for this app: fixed product, SDK, log and file
 * names, process lookup and termination, and feedback counters and intervals kept through
 * ServiceConfigManager on the application singleton. It also builds diagnostic strings from the
 * application's recorded activity call sequences, the home page's current tab and the global
 * environment. The Context passed to the constructor backs getContext() and the base class's path
 * and preference helpers, and getAppInfo() requires it to be the BloodEyeApplication.
 */
package com.cmcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.app.infoc.ChannelUtils;
import com.alterel.base.crash.BaseDependence;
import com.cm.crash.Commons;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.user.HomePageFra;

import java.util.List;

public class CrashDependence extends BaseDependence {
	Context context = null;
	public boolean isMainProcess;

	public CrashDependence(Context ctx) {
		context = ctx;
	}

	@Override
	public final Context getContext() {
		return context;
	}

	@Override
	public final String getProductId() {
		return "60";
	}

	@Override
	public final int getVersionCode(Context context) {
		// The ComponentName is used only to get the package name; -1 marks a failed lookup.
		ComponentName comp = new ComponentName(context, context.getClass());
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (Exception e) {
		}
		return -1;
	}

	@Override
	public final String getSdkVersion() {
		return "3.0";
	}

	@Override
	public final String getProcessName() {
		Context ctx = context;
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running processes for this pid and returns "" when none matches.
		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return "";
	}

	@Override
	public final String getCommonsInfo() {
		return Commons.getCommonsInfo();
	}

	@Override
	public final String getLogPrefix() {
		return "crash_";
	}

	@Override
	public final String getLiveTag() {
		return "crash_live_tag";
	}

	@Override
	public final String getChannel() {
		return "" + ChannelUtils.getChannelId();
	}

	@Override
	public final void setConfigTime(long configTime) {
		ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setConfigTime(configTime);
	}

	@Override
	public final void killProcess() {
		try {
			// Waits 1.5 s before killing its own pid, and System.exit(10) follows the kill call;
			// if the sleep is interrupted, the exception is printed and no kill happens.
			Thread.sleep(1500);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final long getCrashFeedbackInterval() {
		// The feedback interval, count and time are stored under these keys, with 0 as the default
		// for each.
		return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getLongPref(
				"CrashFeedbackInterval", 0L);
	}

	@Override
	public final void setCrashFeedbackInterval(long time) {
		ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref(
				"CrashFeedbackInterval", time);
	}

	@Override
	public final int getBugFeedCount() {
		return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getIntPref(
				"LastBugFeedCount", 0);
	}

	@Override
	public final long getBugFeedTime() {
		return ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getLongPref(
				"LastBugFeedTime", 0L);
	}

	@Override
	public final void setBugFeedCount(int count) {
		ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref(
				"LastBugFeedCount", count);
	}

	@Override
	public final void setBugFeedTime(long time) {
		ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref(
				"LastBugFeedTime", time);
	}

	@Override
	public final String getAppInfo() {
		// Casts the constructor context, so that context must be the BloodEyeApplication.
		return ((BloodEyeApplication) context).getAppInfo();
	}

	@Override
	public final String getVersionFileName() {
		return "version.ini";
	}

	@Override
	public final String getActivityTrace() {
		BloodEyeApplication app = BloodEyeApplication.getInstance();
		String res = "";
		// Entries are joined with ";" and null entries are skipped, so two entries give "A -> B ->
		// C -> D;E -> F -> G -> H tab =  homepageID = 2". A null first entry leaves a leading ";".
		for (int i = 0; i < app.activityCallSequences.size(); i++) {
			BloodEyeApplication.ActivityCallSequence ver = app.activityCallSequences.get(i);
			if (ver != null) {
				res += ((i != 0) ? ";" :"") + ver.firstStep + " -> " + ver.secondStep
						+ " -> " + ver.thirdStep + " -> " + ver.fourthStep;
			}
		}
		
		return res + " tab =  homepageID = " + HomePageFra.currentTab;
	}
	
	@Override
	public final String getEnvPath() {
		
		// Joins country, region and server name as "country/region/server".
		return GlobalEnv.getCountryCode() + "/" + GlobalEnv.getRegion() + "/" + GlobalEnv.getServerName();
	}

}
