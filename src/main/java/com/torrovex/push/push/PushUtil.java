/*
 * Singleton front end for push reporting. It owns a GCMPushRegister as its registrar, lazily
 * builds a PushApi service and routes three kinds of report through the registrar. Each report
 * returns true without acting when its inputs are missing or DependsData is not enabled, and it
 * sets the registrar's context on first use. It returns false only when every attempt fails or
 * throws. The report methods are synchronized on the instance, so they run one at a time.
 */
package com.torrovex.push.push;

import android.content.Context;
import android.text.TextUtils;

import com.torrovex.push.push.base.PushRegister;
import com.torrovex.push.push.gcm.GCMPushRegister;
import com.torrovex.push.push.pushapi.IPushService;
import com.torrovex.push.push.pushapi.PushApi;

public class PushUtil {

	public static PushUtil instance;
	public PushRegister registrar = null;
	public Context context = null;
	private IPushService pushService = null;
	public PushClient client = new PushClient();

	/**
	 * The first call also installs the registrar and the push service; context stays null until
	 * assigned.
	 */
	public static synchronized PushUtil getInstance() {
		if (instance == null) {
			instance = new PushUtil();
			instance.registrar = new GCMPushRegister();
			instance.getPushService();
		}
		return instance;
	}
	 
	/**
	 * Creates at most one PushApi per instance; creation happens under this object's lock.
	 */
	public final IPushService getPushService() {
		if (pushService == null)
			synchronized (this) {
				if (pushService == null) {
					pushService = new PushApi();
				}
			}
		return pushService;
	}
	
	/**
	 * Makes a single attempt: it passes type, token and device-changed value to
	 * registrar.startRegister and returns that result, or false on any exception.
	 */
	public final synchronized boolean reportRegId(Context context,
			PushRegister.ReportType type, String strToken, int iDevChanged) {
		
		if (context == null || type == null || TextUtils.isEmpty(strToken)) {
			return true;
		}
		
		DependsData data = DependsData.getInstance();
		if ((data == null) || (!(data.enable))) {
			return true;
		}
		CMPushLog.getInstance();
		new StringBuilder("registering device (regId = ").append(strToken).append(")");
		CMPushLog.initPushService();
		boolean bRet = false;
		try {
			if (registrar.getContext() == null) {
				registrar.setContext(context);
			}
			bRet = registrar.startRegister(type, strToken, iDevChanged);

			CMPushLog.getInstance();
			"reportRegID ret = ".concat(String.valueOf(bRet));
			CMPushLog.initPushService();

			if (!bRet) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	public final synchronized boolean reportAction(Context context,
			String strAction, int time, int iRandPercent) {
		
		if (TextUtils.isEmpty(strAction) || (context == null)) {
			return true;
		}
		
		DependsData data = DependsData.getInstance();
		if ((data == null) || (data.enable != true)) {
			return true;
		}
		
		int iReportMaxCount = 1;
		int iPercentRandNum = 0;
		boolean bRet = false;

		// Sampling: a random 0-99 is drawn and the report only proceeds when iRandPercent is at
		// least that number. So 30 proceeds on draws 0-30 (about 31%), 100 always proceeds and a
		// negative value never does; skipped cases return true.
		iPercentRandNum = (int) (Math.random() * 100.0D);
		if (iRandPercent < iPercentRandNum) {
			return true;
		}

		CMPushLog.getInstance();
		CMPushLog.initPushService();

		// The loop runs once because iReportMaxCount is 1, so a false or thrown setPushInfo ends
		// with false.
		for (int i = 1; i <= iReportMaxCount; ++i) {
			CMPushLog.getInstance();
			new StringBuilder("Attempt #").append(i).append(" to report");
			CMPushLog.initPushService();
			try {
				if (registrar.getContext() == null) {
					registrar.setContext(context);
				}
				bRet = registrar.setPushInfo(strAction, time);

				CMPushLog.getInstance();
				"report2ServerAction ret = ".concat(String.valueOf(bRet));
				CMPushLog.initPushService();
				if (!bRet)
					continue;
			} catch (Exception e) {
				continue;
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Makes up to two startSsoRegister attempts. The first true result returns true; exceptions
	 * are ignored and the next attempt follows.
	 */
	public final synchronized boolean reportIds(Context context,
			PushRegister.ReportType ssoRegister, String strDeviceToken,
			String strAppCode) {
		
		if (context == null) {
			return true;
		}
		
		int iReportMaxCount = 2;
		boolean bRet = false;
		
		DependsData data = DependsData.getInstance();
		if ((data == null) || (data.enable != true)) {
			return true;
		}
		
		for (int i = 1; i <= iReportMaxCount; ++i) {
			CMPushLog.getInstance();
			new StringBuilder("Attempt #").append(i).append(" to report");
			CMPushLog.initPushService();
			try {
				if (registrar.getContext() == null) {
					registrar.setContext(context);
				}
				bRet = registrar.startSsoRegister(ssoRegister, strDeviceToken,
						strAppCode);

				CMPushLog.getInstance();
				"report2ServerIds ret = ".concat(String.valueOf(bRet));
				CMPushLog.initPushService();
				if (bRet)
					return true;
			} catch (Exception ignored) {
			}

		}

		return false;
	}

	/** Writes no push log output. */
	public final void flushLog() {
	}
}
