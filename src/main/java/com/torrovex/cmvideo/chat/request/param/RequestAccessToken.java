/*
 * Signed POST that carries userId, name and portraitUri, plus device info, to a URL chosen by the
 * caller. The reply body is passed back unparsed with code 1, and the callback in
 * ChatRequestManager parses it.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class RequestAccessToken extends SessionManager.BaseSessionHttpMsg2 {
	private String url;

	public RequestAccessToken(String url, String userId, String userName, String portraitUri, AsyncActionCallback callback) {
		super(true);
		this.url = url;
		this.userId = userId;
		this.userName = userName;
		this.portraitUri = portraitUri;
		setCallback(callback);
		build();
	}

	@Override
	public String getPostTextParam() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("userId", userId);
		param.put("name", userName);
		param.put("portraitUri", portraitUri);
		HashMap<String, String> deviceInfo = AppUtil.getDeviceInfo();
		// Device keys are added last, so one named like userId, name or portraitUri would replace
		// that value.
		param.putAll(deviceInfo);
		return SignatureGen.sign(param);
	}

	@Override
	public int onRawResultContent(String response) {
		// Returns 1 for every body, including an empty one; ChatRequestManager's callback checks
		// for emptiness and parses the token.
		setResultObject(response);
		return 1;
	}

	@Override
	public String getBaseUrl() {
		return url;
	}

	private String userId;
	private String userName;
	private String portraitUri;

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
}
