/*
 * HTTP message that posts a uid and a task id, together with device info, to the given URL, signs
 * them, and stores the raw response text as its result.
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
public class RequestConsumeTask extends SessionManager.BaseSessionHttpMsg2 {

	private String baseUrl;
	private String uid;
	private String taskId;

	public RequestConsumeTask(String baseUrl, String uid, String taskId, AsyncActionCallback callback) {
		super(false);
		this.uid = uid;
		this.baseUrl = baseUrl;
		this.taskId = taskId;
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
		// uid and tid are put first, so a device-info entry with the same key would overwrite
		// them.
		request.put("uid", uid);
		request.put("tid", taskId);

		for (Map.Entry<String, String> entry : AppUtil.getDeviceInfo()
				.entrySet()) {
			request.put(entry.getKey(), entry.getValue());
		}
		// The string returned by SignatureGen.sign for the merged map is the POST body.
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
