/*
 * Click listener that plays the short video attached to a message and then reports a tracer event
 * carrying that video's id.
 */
package com.cmcm.letter.view.chat;

import android.text.TextUtils;
import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;

final class LetterChatAdapter$33 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ LetterChatInfo info;

    LetterChatAdapter$33(LetterChatAdapter letterChatAdapter,
            LetterChatInfo letterChatInfo) {
        this.adapter = letterChatAdapter;
        this.info = letterChatInfo;
    }

    public final void onClick(View view) {
        // info.mRectImageAndText and its videoInfo must be non-null here; an empty videoId skips
        // both the playback and the report.
        if (!TextUtils.isEmpty(this.info.mRectImageAndText.videoInfo.videoId)) {
            this.adapter.playShortVideo(this.info, this.info.mRectImageAndText.videoInfo, 1,
                    this.info.severTime);
            new BaseTracerImpl("shorts_video_topnotify")
                    .putString("videoid", this.info.mRectImageAndText.videoInfo.videoId)
                    .putInt("action", 2)
                    .report();
        }
    }
}
