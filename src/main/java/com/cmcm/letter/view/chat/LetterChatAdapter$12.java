/*
 * Image preload callback for one chat row: on success it hands the row's holder back to the
 * adapter's onPictureLoaded, and on failure it hides the row's progress layout.
 */
package com.cmcm.letter.view.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

final class LetterChatAdapter$12 implements Commons.preloadImageCallback {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ LetterChatViewHolder holder;

    LetterChatAdapter$12(LetterChatAdapter letterChatAdapter,
            LetterChatViewHolder letterChatViewHolder) {
        this.adapter = letterChatAdapter;
        this.holder = letterChatViewHolder;
    }

    @Override
    public final void onLoaded(String str, View view, Bitmap bitmap) {
        // Rows without a content picture view are skipped; the post delayed by 100 ms runs
        // onPictureLoaded on the main thread shortly after the load reports success.
        if (this.holder.contentPictureView != null) {
            MainThreadHandler.postDelayed(new Runnable() {
                public final void run() {
                    adapter.onPictureLoaded(holder);
                }
            }, 100L);
        }
    }

    @Override
    public final void onFailed(String str, View view, FailReason failReason) {
        // 8 is View.GONE.
        this.holder.progressLayout.setVisibility(8);
    }
}
