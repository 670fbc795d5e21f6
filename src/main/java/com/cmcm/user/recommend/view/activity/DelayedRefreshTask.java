/*
 * Ends a pending friend load after a delay: on the first load it reveals the activity's invite
 * layout, and on later loads it ends the list's pull-to-refresh state.
 */
package com.cmcm.user.recommend.view.activity;

import android.view.View;

final class DelayedRefreshTask implements Runnable {
    final FindFacebookActivity activity;
    final boolean initial;

    DelayedRefreshTask(FindFacebookActivity activity, boolean initial) {
        this.activity = activity;
        this.initial = initial;
    }

    @Override
    public final void run() {
        if (initial) {
            activity.inviteLayout.setVisibility(View.VISIBLE);
        } else {
            activity.friendList.onRefreshComplete();
        }
    }
}
