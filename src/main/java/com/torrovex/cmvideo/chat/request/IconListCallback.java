/*
 * Turns a raw string reply into an IconListResult and forwards it, with the original status, to a
 * wrapped callback that may be null. A non-1 status, an empty body, or a body that fails to parse
 * or reports failure each produce an error IconListResult, so the wrapped callback receives that
 * type in every case.
 */
package com.torrovex.cmvideo.chat.request;

import android.text.TextUtils;

import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.request.result.IconListResult;

public final class IconListCallback implements AsyncActionCallback {
	final ChatRequestManager manager;
	final AsyncActionCallback callback;

	public IconListCallback(ChatRequestManager manager, AsyncActionCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public final void onResult(int status, Object msg) {
		if (status != 1) {
			IconListResult error = new IconListResult();
			error.setError();

			if (callback != null) {
				// The status is passed through unchanged, so the wrapped callback sees the failing
				// status together with the error object.
				callback.onResult(status, error);
			}
			return;
		}

		// With status 1, msg must be a String; any other type makes this cast throw
		// ClassCastException.
		String result = (String) msg;
		// An empty body is passed on as an error result.
		if (TextUtils.isEmpty(result)) {
			IconListResult error = new IconListResult();
			error.setError();
			if (callback != null) {
				callback.onResult(status, error);
			}
			return;
		}

		IconListResult iconList = IconListResult.parse(result);
		if (iconList == null || !iconList.isSuccess()) {
			IconListResult error = new IconListResult();
			error.setError();
			if (callback != null) {
				// Status is still 1 here although the object is an error, so the wrapped callback
				// must check isSuccess and not only the status.
				callback.onResult(status, error);
			}
			return;
		}

		if (callback != null) {
			callback.onResult(status, iconList);
		}
	}
}
