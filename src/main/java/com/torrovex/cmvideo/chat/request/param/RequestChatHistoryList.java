/*
 * Passes the raw response body back unparsed as the result object with code 1, sends no POST or
 * GET parameters, and takes its address from the url field.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.SessionManager;

import java.util.Map;

public class RequestChatHistoryList extends SessionManager.BaseSessionHttpMsg2 {
	private String url;

	@Override
	public int onRawResultContent(String response) {
		setResultObject(response);
		return 1;
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		return url;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
}
