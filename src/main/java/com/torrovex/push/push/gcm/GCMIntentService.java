/*
 * Receives GCM callbacks through GCMJobIntentService. A new registration id is reported on a
 * background AsyncTask, an unregistration clears the stored id, and each incoming message is
 * handled on its own thread. Message threads share one static partial wake lock, created lazily
 * under wakeLockLock and held while GCMPushMessageHandler processes the extras. Each lifecycle
 * method calls GCMLog's flushLog before passing on to the superclass.
 */
package com.torrovex.push.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.torrovex.push.push.CMPushLog;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.base.PushRegister;
import com.torrovex.push.push.gcm.sdk.GCMJobIntentService;
import com.torrovex.push.push.gcm.sdk.GCMRegistrar;

public class GCMIntentService extends GCMJobIntentService {
	/**
	 * Holds the running report task; onPostExecute clears it.
	 */
	AsyncTask<Void, Void, Void> registerTask;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	public void onCreate() {
		GCMLog.getInstance().flushLog();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		GCMLog.getInstance().flushLog();
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		GCMLog.getInstance().flushLog();
		super.onDestroy();
	}

	@Override
	public final void onRegistered(final Context context, final String registrationId) {
		// A null or empty id is not reported; only a log flush happens.
		if (!TextUtils.isEmpty(registrationId)) {
			CMPushLog.getInstance().initPushService();

			GCMLog.getInstance().flushLog();

			// Reporting runs off the callback thread and passes TYPE_Reg and event code 20012 with
			// the id.
			registerTask = new AsyncTask() {

				@Override
				protected final void onPostExecute(Object result) {
					registerTask = null;
				}

				@Override
				protected final Object doInBackground(Object... params) {
					PushUtil.getInstance().reportRegId(context, PushRegister.ReportType.TYPE_Reg, registrationId,
							20012);

					return null;
				}

			};
			registerTask.execute(null, null, null);

		} else {
			GCMLog.getInstance().flushLog();

		}
	}

	@Override
	public final void onUnregistered(Context context, String registrationId) {
		// Clears the stored id only if GCMRegistrar reports the app as registered; otherwise it
		// only flushes the log.
		if (GCMRegistrar.isRegistered(context)) {

			GCMLog.getInstance().flushLog();

			GCMRegistrar.clearRegistrationId(context, registrationId);
		} else {
			GCMLog.getInstance().flushLog();
		}
	}

	@Override
	public final void onMessage(Context context, Intent intent) {
		GCMLog.getInstance().flushLog();

		if (intent != null) {
			Bundle extras = intent.getExtras();
			// Messages without an intent or extras are dropped; each remaining message gets a new
			// thread, so several can run at once.
			if (extras != null) {
				new ServiceThread("GCMServiceThread", context, extras).start();
			}
		}
	}

	@Override
	public final boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	final class ServiceThread extends Thread {
		private Context context = null;
		private Bundle extras = null;

		public ServiceThread(String name, Context c, Bundle b) {
			super(name);
			context = c;
			extras = b;
		}

		@Override
		public final void run() {
			GCMLog.getInstance().flushLog();

			if (context == null) {
				return;
			}
			if (extras == null) {
				return;
			}

			try {
				// Creation is synchronized, so concurrent threads create only one shared lock.
				synchronized (wakeLockLock) {
					if (wakeLock == null) {
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
					}
				}
				GCMLog.getInstance().flushLog();

				// Android wake locks are reference counted by default, so each thread's acquire is
				// balanced by its own release in finally.
				wakeLock.acquire();

				if (extras != null) {
					GCMPushMessageHandler handler = new GCMPushMessageHandler();
					handler.handleMessage(extras);
				}
			} catch (Exception e) {
				Log.e("GCMIntentService", "Failed to handle push message", e);
			} finally {
				// wake lock
				synchronized (wakeLockLock) {
					// The lock can be null here only if creating it threw.
					if (wakeLock != null) {

						GCMLog.getInstance().flushLog();

						wakeLock.release();
					} else {

						GCMLog.getInstance().flushLog();
					}
				}
			}
		}
	}

	/**
	 * Static, so every service instance and thread shares one lock object.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static final String WAKE_LOCK_TAG = "GCM_LIB";
	private static final Object wakeLockLock = new Object();
}
