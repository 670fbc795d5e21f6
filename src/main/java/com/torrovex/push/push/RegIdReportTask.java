/*
 * AsyncTask that reports the registrar's current token as a TYPE_Reg registration off the main
 * thread, using the PushUtil's stored context and device-changed value; the result is discarded.
 */
package com.torrovex.push.push;

import android.os.AsyncTask;

import com.torrovex.push.push.base.PushRegister;

public final class RegIdReportTask extends AsyncTask {
	
	final PushUtil util;
	
	public RegIdReportTask(PushUtil pushUtil) {
		super();
		util = pushUtil;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		this.util.reportRegId(this.util.context, PushRegister.ReportType.TYPE_Reg,
				this.util.registrar.getToken(),
				this.util.registrar.checkDeviceChanged());
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
	}
}
