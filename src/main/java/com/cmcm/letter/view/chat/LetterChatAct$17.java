/*
 * A pull-to-refresh listener for the chat list that requests older history only when user info is
 * valid and more history remains. In every other case it stops the refresh spinner at once.
 */
package com.cmcm.letter.view.chat;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

final class LetterChatAct$17 implements SwipeRefreshLayout.OnRefreshListener {
    final LetterChatAct activity;

    LetterChatAct$17(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onRefresh() {
        this.activity.isLoading = false;
        // With invalid user info no history is requested, so the spinner is stopped at the end
        // instead of being left running.
        if (this.activity.isUserInfoValid()) {
            if (this.activity.hasMore) {
                this.activity.refreshHistory();
            } else {
                this.activity.refreshLayout.setRefreshing(false);
            }
            // After a refresh starts, a showing tools panel is toggled, as the touch listener also
            // does.
            if (this.activity.keyboardView != null && this.activity.keyboardView.chooserGroup.getVisibility() == View.VISIBLE) {
                this.activity.keyboardView.toggleToolsPanel();
                return;
            }
            return;
        }
        this.activity.refreshLayout.setRefreshing(false);
    }
}
