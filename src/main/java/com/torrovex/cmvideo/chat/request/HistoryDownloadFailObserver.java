package com.torrovex.cmvideo.chat.request;

import com.torrovex.cmvideo.chat.request.result.ChatHistoryListResult;
import com.torrovex.push.http.Download;

import de.greenrobot.event.EventBus;

public final class HistoryDownloadFailObserver implements Download.DownloadObserver {
	final ChatRequestManager manager;

	public HistoryDownloadFailObserver(ChatRequestManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onStateChanged(int status, int code, Object msg) {
		// On state 3 with any code but 1000, the success code, this produces a status 0 result.
		// Every other state and a successful end are ignored.
		if (status == 3 && code != 1000) {
			ChatHistoryListResult error = new ChatHistoryListResult();
			error.status = 0;
			EventBus.getDefault().post(error);
		}
	}
}
