/*
 * Image preload callback with empty onLoaded and onFailed bodies, so a preload that uses it
 * reports nothing back and changes no view.
 */
package com.cmcm.letter.view.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

final class LetterChatAdapter$23 implements Commons.preloadImageCallback {
    final /* synthetic */ LetterChatAdapter adapter;

    LetterChatAdapter$23(LetterChatAdapter letterChatAdapter) {
        this.adapter = letterChatAdapter;
    }

    @Override
    public final void onLoaded(String imageUri, View view, Bitmap bitmap) {
    }

    @Override
    public final void onFailed(String imageUri, View view, FailReason failReason) {
    }
}
