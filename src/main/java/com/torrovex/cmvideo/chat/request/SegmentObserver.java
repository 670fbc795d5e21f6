package com.torrovex.cmvideo.chat.request;

import com.torrovex.cmvideo.chat.request.result.ChatHistorySegmentResult;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentManager;
import com.torrovex.push.http.Download;

import java.util.ArrayList;

/**
 * When a chat history segment has downloaded (state 3, code 1000), moves on to the next segment
 * still queued: ChatMsgSegmentManager skips the ones already on disk and downloads the first
 * missing one.
 */
public final class SegmentObserver implements Download.DownloadObserver {
    final ChatRequestManager manager;

    public SegmentObserver(ChatRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStateChanged(int state, int code, Object msg) {
        if (state != 3 || code != 1000) {
            return;
        }
        ChatMsgSegmentManager segmentManager = ChatMsgSegmentManager.getInstance();
        ArrayList<ChatHistorySegmentResult.ChatHistorySegment> queued = segmentManager.unsentSegments;
        if (queued != null && !queued.isEmpty()) {
            segmentManager.downloadSegment(queued.get(0), segmentManager.currentFileName);
        }
    }
}
