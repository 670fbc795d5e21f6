/*
 * Runnable that ends the pull-to-refresh animation on the given activity's friend list.
 */
package com.cmcm.user.recommend.view.activity;

final class RefreshCompleteTask implements Runnable {
	final FindFriendsActivity activity;

	RefreshCompleteTask(FindFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.friendListView.onRefreshComplete();
	}
}
