/*
 * Handles the result of fetching the target user's account info, then toggles that user's block
 * state: an unblocked user is blocked and a blocked user is unblocked through BlacklistManager.
 * The fetched AccountInfo is stored in the adapter and its blockState sets adapter.blocked. The
 * nested callbacks flip blocked and rewrite blockState only after the BlacklistManager call
 * reports 1. Every outcome of that call shows a short toast.
 */
package com.cmcm.letter.view.chat;

import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;

final class LetterChatAdapter$4 implements AsyncActionCallback {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$4(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    public final void onResult(int i, Object obj) {
        // Result codes other than 1, or a null AccountInfo, stop here with no toast and the
        // adapter's fields unchanged.
        if (i == 1) {
            AccountInfo accountInfo = (AccountInfo) obj;
            if (accountInfo == null) {
                return;
            }
            this.adapter.accountInfo = accountInfo;
            AccountInfo accountInfo2 = this.adapter.accountInfo;
            // Only blockState 1 counts as blocked; any other value leads to a block request below.
            if (accountInfo2.blockState == 1) {
                this.adapter.blocked = true;
            } else {
                this.adapter.blocked = false;
            }
            if (!this.adapter.blocked) {
                BlacklistManager.getInstance().blockUser(this.adapter.targetInfo.userId,
                        new AsyncActionCallback() {
                            public final void onResult(final int i,
                                    Object obj) {
                                if (i == 1) {
                                    LetterChatAdapter letterChatAdapter = adapter;
                                    // blocked is flipped rather than set to true, so the result
                                    // depends on it still being false from the check above; with
                                    // that, it becomes true here and matches blockState 1.
                                    letterChatAdapter.blocked = !letterChatAdapter.blocked;
                                    adapter.accountInfo.blockState = 1;
                                    // Toasts go through MainThreadHandler so they appear on the
                                    // main thread whatever thread delivers onResult; 0 is
                                    // Toast.LENGTH_SHORT.
                                    MainThreadHandler.post(new Runnable() {
                                        public final void run() {
                                            Toast.makeText(adapter.context,
                                                    R.string.added_block, 0)
                                                    .show();
                                        }
                                    });
                                    return;
                                }
                                MainThreadHandler.post(new Runnable() {
                                    public final void run() {
                                        Toast.makeText(adapter.context,
                                                R.string.added_block_failed, 0)
                                                .show();
                                    }
                                });
                            }
                        });
                return;
            }
            // Example: a fetched blockState of 1 sets blocked to true and lands here; a successful
            // unblock then flips blocked to false and resets blockState to 0.
            BlacklistManager.getInstance().unblockUser(
                    this.adapter.targetInfo.userId,
                    new AsyncActionCallback() {
                        public final void onResult(int i, Object obj) {
                            if (i == 1) {
                                // In this branch the success toast is posted before the fields
                                // change, while the block branch changes them first; either way
                                // the fields are written on the callback's thread.
                                MainThreadHandler
                                        .post(new Runnable() {
                                            public final void run() {
                                                Toast.makeText(
                                                        adapter.context,
                                                        R.string.removed_block,
                                                        0)
                                                        .show();
                                            }
                                        });
                                adapter.blocked = !adapter.blocked;
                                adapter.accountInfo.blockState = 0;
                                return;
                            }
                            MainThreadHandler.post(new Runnable() {
                                public final void run() {
                                    Toast.makeText(adapter.context,
                                            R.string.removed_block_failed, 0)
                                            .show();
                                }
                            });
                        }
                    });
        }
    }
}
