/*
 * Fetches a shop image URL and loads it into an ImageView, writing the URL into the view's tag
 * first and applying the bitmap only if the tag still holds that URL when loading ends.
 */
package com.cmcm.letter.view.chat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.shop.ShopHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.HashMap;

final class LetterChatAdapter$27 implements ShopHelper.GetImageUrlCallback {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ ImageView imageView;

    LetterChatAdapter$27(LetterChatAdapter letterChatAdapter,
            ImageView imageView) {
        this.adapter = letterChatAdapter;
        this.imageView = imageView;
    }

    @Override
    public final void onImageUrlFetched(HashMap hashMap, int resultCode) {
        // Any result code other than 1, or a null map, leaves the ImageView untouched.
        if (resultCode == 1 && hashMap != null) {
            String url = (String) hashMap.get(ShopHelper.URL_KEY);
            this.imageView.setTag(url);
            Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
                public final void onLoaded(String imageUri, View view, Bitmap bitmap) {
                    String expectedUrl = (String) imageView.getTag();
                    // If the view was tagged with URL B while URL A was still loading, A's bitmap
                    // is dropped because its URI no longer matches the tag; an empty tag also
                    // drops it.
                    if (!TextUtils.isEmpty(expectedUrl) && TextUtils.equals(expectedUrl, imageUri)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                public final void onFailed(String imageUri, View view,
                        FailReason failReason) {
                }
            });
        }
    }
}
