/*
 * HTTP message that posts signed device info to the given banner URL and stores the raw response
 * text as its result, leaving parsing to the callback.
 */
package com.torrovex.tasksystem.requst;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求banner数据
 */
public class RequestBannerTask extends SessionManager.BaseSessionHttpMsg2 {

	private String baseUrl;

	public RequestBannerTask(String baseUrl, AsyncActionCallback callback) {
		super(false);
		this.baseUrl = baseUrl;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public int onRawResultContent(String rawMsg) {
		setResultObject(rawMsg);
		return 1;
	}

	@Override
	public String getPostTextParam() {
		HashMap<String, String> request = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : AppUtil.getDeviceInfo()
				.entrySet()) {
			request.put(entry.getKey(), entry.getValue());
		}
		return SignatureGen.sign(request);
	}

	/**
	 * No query parameters are sent; everything goes in the POST body.
	 */
	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
}
