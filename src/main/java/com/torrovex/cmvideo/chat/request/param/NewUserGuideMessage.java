/*
 * GET request asking /user/isNewUser on the app API host whether the user sent as tuid is new,
 * turning the reply's data object into a Result. Code 1 means a Result was set; an empty body or
 * malformed JSON gives code 2 with no result object.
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

public class NewUserGuideMessage extends SessionManager.BaseSessionHttpMsg2 {
	private String userId;

	public NewUserGuideMessage(String userId, AsyncActionCallback callback) {
		super(true);
		this.userId = userId;
		setCallback(callback);
		build();
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.appApiHost + "/user/isNewUser";
	}

	@Override
	public Map<String, String> getGetTextParam() {
		HashMap<String, String> params = new HashMap<>();
		params.put("tuid", userId);
		return params;
	}

	@Override
	public int onRawResultContent(String content) {
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject data = new JSONObject(content).getJSONObject("data");
				Result result =  null;
				if (data != null) {
					result = new Result();
					// isNew is true only when the value is exactly 1; 0, 2 or a missing key all
					// give false.
					result.isNew = data.optInt("isNew", 0) == 1;
					// A missing totalGold gives -1, which keeps an absent value distinct from a
					// real 0.
					result.totalGold = data.optInt("totalGold", -1);

				}
				if (result != null) {
					setResultObject(result);
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 2;
	}

	/**
	 * Filled only from a parsed data object; the defaults above apply to keys the server leaves
	 * out.
	 */
	public static class Result {
		public boolean isNew;
		public int totalGold;
	}
}
