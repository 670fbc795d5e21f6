/*
 * While the manager's stayRefreshEnabled flag is true, dispatches Integer 101 on the default
 * monitor channel to every monitor registered there.
 */
package com.cmcm.util;

import com.cmcm.shorts.utils.CommonConflict;

final class StayRefreshTask implements Runnable {
	final RefreshManager manager;

	public StayRefreshTask(RefreshManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		LogUtils.log();
		boolean debug = CommonConflict.DEBUG;
		if (manager.stayRefreshEnabled) {
			MonitorManager.getInstance().dispatch(
					MonitorManager.defaultChannel,
					Integer.valueOf(101));
		}
	}
}
