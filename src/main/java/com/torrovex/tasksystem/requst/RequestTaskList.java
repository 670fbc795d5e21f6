/*
 * HTTP message that posts the user's uid, together with device info, to the given task-list URL,
 * signs them, and stores the raw response text as its result.
 */
package com.torrovex.tasksystem.requst;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求任务
 */
public class RequestTaskList extends SessionManager.BaseSessionHttpMsg2 {

	private String baseUrl;
	private String uid;

	public RequestTaskList(String baseUrl, String uid, AsyncActionCallback callback) {
		super(false);
		this.uid = uid;
		this.baseUrl = baseUrl;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public String getPostTextParam() {
		HashMap<String, String> request = new HashMap<String, String>();
		// uid is put first, so a device-info entry keyed "uid" would overwrite it.
		request.put("uid", uid);

		for (Map.Entry<String, String> entry : AppUtil.getDeviceInfo()
				.entrySet()) {
			request.put(entry.getKey(), entry.getValue());
		}
		return SignatureGen.sign(request);
	}

	@Override
	public int onRawResultContent(String rawMsg) {
		setResultObject(rawMsg);
		return 1;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
}
