/*
 * Runs on the main thread after a local follower recount changes. Under the presenter lock it
 * redraws the notice badges and, if a home view is attached, shows its dot and saves home_notice
 * as true.
 */
package com.cmcm.letter.Presenter;

import com.torrovex.cmvideo.chat.cmim.IMStorage;

final class NotifyRunnable implements Runnable {
	final MsgNoticePresenter presenter;

    NotifyRunnable(MsgNoticePresenter presenter) {
        this.presenter = presenter;
    }

	@Override
	public final void run() {
		synchronized (MsgNoticePresenter.instance) {
			presenter.notifyViews();
			if(presenter.homeView != null && !presenter.homeView.isDetached()) {
				presenter.homeView.showDot();
				IMStorage.getInstance().putBoolean("home_notice", true);
			}
		}
	}
}
