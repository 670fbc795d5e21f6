/*
 * Parses a chat-restriction reply into a GlobalForbidden and returns code 1 for every reply. The
 * POST body is the params map passed through SignatureGen, and the request goes to url.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestChatForbid extends SessionManager.BaseSessionHttpMsg2 {
	private String url;
	private HashMap<String, String> params;

	@Override
	public int onRawResultContent(String response) {
		GlobalForbidden result = new GlobalForbidden();
		// Only the first two lines can throw; the optInt reads never do. So either every field is
		// read or, on bad JSON or a missing data object, all keep their defaults: false flags and
		// interval 0.
		try {
			JSONObject jobj = new JSONObject(response);
			JSONObject data = jobj.getJSONObject("data");
			// Each flag is true only when its value is exactly 1, e.g. "forbid":2 gives false.
			result.forbidden = data.optInt("forbid", 0) == 1;
			result.interval = data.optInt("interval", 0);
			result.blacklisted = data.optInt("blacklist", 0) == 1;
			result.admin = data.optInt("isAdmin", 0) == 1;
			result.forbidAdmin = data.optInt("forbid_admin", 0) == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResultObject(result);
		return 1;
	}

	public static class GlobalForbidden {
		/**
		 * Whether chat is forbidden
		 */
		public boolean forbidden = false;
		/**
		 * Chat interval
		 */
		public int interval = 0;
		/**
		 * Whether the user is blacklisted
		 */
		public boolean blacklisted;

		/**
		 * Whether the user is an administrator
		 */
		public boolean admin;
		/**
		 * True only when forbid_admin is 1; it stays false when the key is missing.
		 */
		public boolean forbidAdmin;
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
