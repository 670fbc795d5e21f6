/*
 * Receives a request result; on status 1 it reads the body as a String and returns early when it
 * is empty, and takes no other action.
 */
package com.torrovex.cmvideo.chat.request;

import android.text.TextUtils;

import com.cmcm.user.account.AsyncActionCallback;

public final class TokenCheckCallback implements AsyncActionCallback {
	final ChatRequestManager manager;

	public TokenCheckCallback(ChatRequestManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onResult(int status, Object msg) {
		if (status == 1) {
			String result = (String) msg;
			if (TextUtils.isEmpty(result)) {
				return;
			}
		}
	}
}
