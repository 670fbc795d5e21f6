/*
 * Posts hostid and vid, signed, to the URL given by the caller, without the device info that the
 * other signed requests here add. ChatRequestManager.requestContributeInfo creates it with the
 * contribution info URL, and its callback parses the body.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class RequestContributeInfo extends SessionManager.BaseSessionHttpMsg2 {
	private String url;
	private HashMap<String, String> params;

	/**
	 * Signed POST for the viewer's contribution to hostId in videoId; the raw body is the result.
	 */
	public RequestContributeInfo(String url, String hostId, String videoId, AsyncActionCallback callback) {
		super(false);
		this.url = url;
		// The map is filled in the constructor before build, so getPostTextParam has both ids to
		// sign.
		this.params = new HashMap<>();
		this.params.put("hostid", hostId);
		this.params.put("vid", videoId);
		setCallback(callback);
		build();
	}

	@Override
	public int onRawResultContent(String response) {
		setResultObject(response);
		// Code 1 is returned for any body, even an empty one; the callback in ChatRequestManager
		// turns a null parse into an error ContributeInfoResult.
		return 1;
	}

	@Override
	public String getPostTextParam() {
		return SignatureGen.sign(params);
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
