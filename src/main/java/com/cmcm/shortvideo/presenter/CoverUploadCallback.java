/*
 * Handles the response to NewAMZUploader's cover PUT request and turns it into a handler message.
 * Success stores the cover address and then sends 2. A network failure or an unsuccessful status
 * sends 4.
 */
package com.cmcm.shortvideo.presenter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class CoverUploadCallback implements Callback {

    final NewAMZUploader uploader;

    CoverUploadCallback(final NewAMZUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void onFailure(final Call call, final IOException e) {
        uploader.handler.sendEmptyMessage(4);
    }

    @Override
    public final void onResponse(final Call call, final Response response) throws IOException {
        // The body is closed before the status check because only the status code is used, and
        // closing first releases it in both branches.
        response.body().close();
        if (response.isSuccessful()) {
            // Drops the query string, keeping everything before the last "?". For example,
            // "a/b.jpg?x=1" becomes "a/b.jpg"; an address without one is kept whole.
            int query = uploader.vidInfo.mAWSCover.lastIndexOf("?");
            uploader.coverUrl = query >= 0 ? uploader.vidInfo.mAWSCover.substring(0, query) : uploader.vidInfo.mAWSCover;
            new StringBuilder("mCoverUrl ").append(uploader.coverUrl);
            uploader.handler.sendEmptyMessage(2);
        } else {
            uploader.handler.sendEmptyMessage(4);
        }
    }
}
