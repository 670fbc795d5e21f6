/*
 * GET request that sends the video id as vid to the /NewTask/live path on the app API host and
 * reads data.red and data.lasttime into a NewTaskRefreshInfo. A body with a data object gives code
 * 1 with the info set as the result object; an empty body or a JSON error gives code 2.
 */
package com.torrovex.cmvideo.chat.request.param;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTaskLiveRefreshMessage extends SessionManager.BaseSessionHttpMsg2 {
	private String videoId;

	public NewTaskLiveRefreshMessage(String videoId, AsyncActionCallback callback) {
		super(false);
		setCallback(callback);
		this.videoId = videoId;
		build();
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.appApiHost + "/NewTask/live";
	}

	@Override
	public Map<String, String> getGetTextParam() {
		HashMap<String, String> params = new HashMap<>();
		params.put("vid", videoId);
		return params;
	}

	@Override
	public int onRawResultContent(String content) {

		if (!TextUtils.isEmpty(content)) {
			try {
				// getJSONObject throws when data is missing or is not an object, which lands in
				// the catch below.
				JSONObject data = new JSONObject(content).getJSONObject("data");
				NewTaskRefreshInfo result =  null;
				if (data != null) {
					result = new NewTaskRefreshInfo();
					// optInt falls back to 0 when a key is missing or not numeric, so a data
					// object of {} yields red count 0 and last time 0.
					result.redCount = data.optInt("red", 0);
					result.lastTime = data.optInt("lasttime", 0);

				}
				if (result != null) {
					setResultObject(result);
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// No result object is set on this path, only the failure code.
		return 2;
	}

	/**
	 * Both counts start at 0 and keep that value unless the server supplies them.
	 */
	public static class NewTaskRefreshInfo {
		public int redCount = 0;
		public int lastTime = 0;
	}
}
