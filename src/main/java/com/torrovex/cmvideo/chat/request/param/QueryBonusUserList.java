/*
 * Signed POST that sends a redPacketId, plus device info, to the bonus user list URL and parses
 * the reply into a GrabAllBonusesResult. The result holds the sender fields, the totals and one
 * BonusUser per entry of data.userList, in the same order. onRawResultContent stores the result,
 * even when it is null, and returns 1 for a parsed result and 2 otherwise.
 */
package com.torrovex.cmvideo.chat.request.param;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;
import com.torrovex.cmvideo.chat.gift.GrabAllBonusesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryBonusUserList extends
		SessionManager.BaseSessionHttpMsg2 {
	private String redPacketId;

	public QueryBonusUserList(String redPacketId, AsyncActionCallback callback) {
		super(false);
		this.redPacketId = redPacketId;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.bonusUserListUrl;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}

	@Override
	public String getPostTextParam() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("redPacketId", redPacketId);
		HashMap<String, String> deviceInfo = AppUtil.getDeviceInfo();
		// Device info is added after redPacketId, so a device key of the same name would replace
		// it.
		params.putAll(deviceInfo);
		return SignatureGen.sign(params);
	}

	@Override
	public int onRawResultContent(String response) {
		GrabAllBonusesResult result = parseBonusUsers(response);
		setResultObject(result);
		if (result != null) {
			return 1;
		} else {
			return 2;
		}
	}

	private static GrabAllBonusesResult parseBonusUsers(String response) {
		GrabAllBonusesResult result = null;
		// A null or empty body returns null before any JSON is parsed, which gives code 2.
		if (TextUtils.isEmpty(response)) {
			return result;
		}
		List<GrabAllBonusesResult.BonusUser> list = new ArrayList<>();
		GrabAllBonusesResult parsed = new GrabAllBonusesResult();
		// Every read uses a get method, so any missing or mistyped key in data or in any single
		// user entry throws. For example, if the third of five users lacks uid, the catch leaves
		// result null and the users already parsed are discarded.
		try {
			JSONObject jobj = new JSONObject(response);
			JSONObject data = jobj.getJSONObject("data");
			int userCount = data.getInt("userCount");
			int grabGold = data.getInt("grabGold");
			String sender = data.getString("sender");
			String senderIcon = data.getString("senderIcon");
			JSONArray userList = data.getJSONArray("userList");
			// Users are added in array order; an empty userList gives a result with an empty list
			// rather than null.
			for (int i = 0; i < userList.length(); i++) {
				JSONObject oneUser = userList.getJSONObject(i);
				GrabAllBonusesResult.BonusUser user = new GrabAllBonusesResult.BonusUser();
				user.uid = oneUser.getString("uid");
				user.name = oneUser.getString("name");
				user.avatar = oneUser.getString("logo");
				user.gold = oneUser.getInt("gender");
				user.logo = oneUser.getString("gold");
				user.verifyType = oneUser.getInt("top");
				list.add(user);
			}
			parsed.grabbedCount = grabGold;
			parsed.resultCode = userCount;
			parsed.message = sender;
			parsed.summary = senderIcon;
			parsed.users = list;
			// result is assigned only after every field has been read, so callers see either a
			// complete object or null, never a partial one.
			result = parsed;
		} catch (JSONException e) {
		}
		return result;
	}
}
