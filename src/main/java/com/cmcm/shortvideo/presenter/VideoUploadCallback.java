package com.cmcm.shortvideo.presenter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class VideoUploadCallback implements Callback {

    final NewAMZUploader uploader;

    VideoUploadCallback(final NewAMZUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void onFailure(final Call call, final IOException e) {
        // Network failure and non-success responses both end in message 4.
        new StringBuilder("uploadMultiFile() e=").append(e);
        uploader.handler.sendEmptyMessage(4);
    }

    @Override
    public final void onResponse(final Call call, final Response response) throws IOException {
        new StringBuilder("uploadMultiFile() response=").append(response.body().string());
        if (response.isSuccessful()) {
            // Strips the query string after the last "?" to get the play URL; an address without
            // one is kept whole. Message 1 then marks the video as done.
            int query = uploader.vidInfo.mAWSVideo.lastIndexOf("?");
            uploader.playUrl = query >= 0 ? uploader.vidInfo.mAWSVideo.substring(0, query) : uploader.vidInfo.mAWSVideo;
            new StringBuilder("mPlayUrl ").append(uploader.playUrl);
            uploader.handler.sendEmptyMessage(1);
        } else {
            uploader.handler.sendEmptyMessage(4);
        }
    }
}
