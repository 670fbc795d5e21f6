/*
 * Request callback that, for actionId 1, raises ShareCountPresenter's count on the main thread and
 * passes the new value to its listener. Other action ids are ignored.
 */
package com.cmcm.shortvideo.presenter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

public final class ShareCountCallback implements AsyncActionCallback {

	final ShareCountPresenter presenter;

	public ShareCountCallback(final ShareCountPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public final void onResult(final int actionId, final Object obj) {
		switch (actionId) {
			case 1:
				MainThreadHandler.post(new Runnable() {
					@Override
					public final void run() {
						if (presenter.listener != null) {
							// The count is pre-incremented and only when a listener is set, so a
							// count of 3 reports 4; with no listener it stays 3.
							presenter.listener.onCountChanged(++presenter.count);
						}
					}
				});
				break;
			default:
				break;
		}
	}
}
