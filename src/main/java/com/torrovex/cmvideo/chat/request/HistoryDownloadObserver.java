/*
 * Reacts to a chat-history download's state changes, acting only on state 3. With code 1000 it
 * reads the saved lines through ChatRecordManager, parses them into a ChatHistoryListResult and
 * posts it on the EventBus. A failed parse, or any other code with state 3, posts a status-0
 * result instead.
 */
package com.torrovex.cmvideo.chat.request;

import com.torrovex.cmvideo.chat.request.result.ChatHistoryListResult;
import com.torrovex.cmvideo.chat.util.ChatRecordManager;
import com.torrovex.push.http.Download;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public final class HistoryDownloadObserver implements Download.DownloadObserver {
	final ChatRequestManager manager;

	public HistoryDownloadObserver(ChatRequestManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onStateChanged(int state, int code, Object msg) {
		
		StringBuilder stringBuilder = new StringBuilder("Download Status...  ");
		stringBuilder
				.append(state)
				.append(" Download Success/Error Code:   ")
				.append(code);

		// States other than 3 are ignored, so nothing is posted for them.
		if (state == 3) {
			// 1000 is the download success code
			if (code == 1000) {
				ChatRecordManager.getInstance().startRead();
				ArrayList<String> result = ChatRecordManager.getInstance().readLines();

				// A null line list ends the call without posting, so subscribers receive no event
				// in that case.
				if (result == null) {
					return;
				}

				ChatHistoryListResult parsed = ChatHistoryListResult.parse2(result);
				if (parsed == null || !parsed.isSuccess()) {
					ChatHistoryListResult error = new ChatHistoryListResult();
					error.status = 0;
					EventBus.getDefault().post(error);
					return;
				}
				EventBus.getDefault().post(parsed);
			} else {
				ChatHistoryListResult error = new ChatHistoryListResult();
				error.status = 0;
				EventBus.getDefault().post(error);
			}
		}
	}
}
