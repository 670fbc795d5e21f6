/*
 * A scroll listener for the chat RecyclerView that allows pull-to-refresh only while the last
 * child's top is not above the list top. It hides the keyboard on scrolls of more than 2dp and
 * records the last visible item position in the chat adapter.
 */
package com.cmcm.letter.view.chat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.util.LogUtils;

final class LetterChatAct$19 extends RecyclerView.OnScrollListener {
    final LetterChatAct activity;

    LetterChatAct$19(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int top;
        super.onScrolled(recyclerView, dx, dy);
        LogUtils.log();
        // A null or empty list counts as top 0, which keeps refresh enabled.
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            top = 0;
        } else {
            top = recyclerView.getChildAt(recyclerView.getChildCount() - 1).getTop();
        }
        this.activity.refreshLayout.setEnabled(top >= 0);
        // Example: at density 3, 2dp is about 6px, so dy = -10 hides the keyboard while dy = 4
        // does not.
        if (Math.abs(dy) > DimenUtils.dp2px(2.0f)) {
            this.activity.hideKeyboard(true);
        }
        if (recyclerView != null) {
            // The cast requires a LinearLayoutManager; any other manager type throws
            // ClassCastException here.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.findFirstVisibleItemPosition();
                int l = layoutManager.findLastVisibleItemPosition();
                this.activity.chatAdapter.lastVisiblePosition = l;
            }
        }
    }
}
