/*
 * While the manager's leaveReturnRefreshEnabled flag is true, dispatches Integer 102 on the
 * default monitor channel to every monitor registered there.
 */
package com.cmcm.util;

import com.cmcm.shorts.utils.CommonConflict;

final class LeaveReturnRefreshTask implements Runnable {
	final RefreshManager manager;

	public LeaveReturnRefreshTask(RefreshManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		LogUtils.log();
		boolean debug = CommonConflict.DEBUG;
		if (manager.leaveReturnRefreshEnabled) {
			MonitorManager.getInstance().dispatch(MonitorManager.defaultChannel,
					Integer.valueOf(102));
		}
	}
}
