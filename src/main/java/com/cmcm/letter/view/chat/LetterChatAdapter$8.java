/*
 * Image preload callback that puts a loaded bitmap into the captured ImageView and ignores
 * failures.
 */
package com.cmcm.letter.view.chat;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

final class LetterChatAdapter$8 implements Commons.preloadImageCallback {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ ImageView imageView;

    LetterChatAdapter$8(LetterChatAdapter letterChatAdapter,
            ImageView imageView) {
        this.adapter = letterChatAdapter;
        this.imageView = imageView;
    }

    @Override
    public final void onLoaded(String imageUri, View view, Bitmap bitmap) {
        // The bitmap is applied whatever URI it came from, with no tag check, and a failed load
        // leaves the view's current image in place.
        this.imageView.setImageBitmap(bitmap);
    }

    @Override
    public final void onFailed(String imageUri, View view, FailReason failReason) {
    }
}
