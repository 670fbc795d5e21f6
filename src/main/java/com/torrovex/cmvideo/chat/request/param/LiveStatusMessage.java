/*
 * GET request that sends the video id as videoid to the live status URL and converts the reply's
 * data field into an Integer result object.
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

public class LiveStatusMessage extends SessionManager.BaseSessionHttpMsg2 {
	private String videoId;

	public LiveStatusMessage(String videoId, AsyncActionCallback callback) {
		super(false);
		this.videoId = videoId;
		setCallback(callback);
		build();
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public int onRawResultContent(String content) {
		Integer liveStatus;
		int retCode;
		// An empty body, malformed JSON, a missing data key or a non-numeric value all end with a
		// null result and code 2.
		try {
			if (!TextUtils.isEmpty(content)) {
				JSONObject jSONObject = new JSONObject(content);
				// The data value is read as a string and parsed as an integer, e.g. "data":"1"
				// gives 1, while "data":"abc" raises NumberFormatException.
				liveStatus = Integer.valueOf(jSONObject.getString("data"));
				retCode = 1;
			} else {
				liveStatus = null;
				retCode = 2;
			}
		} catch (JSONException e) {
			liveStatus = null;
			retCode = 2;
		} catch (NumberFormatException e) {
			liveStatus = null;
			retCode = 2;
		}
		setResultObject(liveStatus);
		return retCode;
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.liveStatusUrl;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		HashMap<String, String> params = new HashMap<>();
		params.put("videoid", videoId);
		return params;
	}
}
