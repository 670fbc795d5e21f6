/*
 * Looks up the user's invite information. No GET or POST text parameters are supplied.
 * onRawResultContent copies status and msg, maps the data object onto PullInviteInfo with Gson and
 * sets the result, returning 1 for any parsable JSON whatever its status. Empty text or a parse
 * failure gives 2 with no result.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.pullnew.bean.PullInviteInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

/**
 * 查询拉新邀请信息
 *
 */
public class PullNewInviteInfoMessage extends SessionManager.BaseSessionHttpMsg2 {

	public PullNewInviteInfoMessage(final AsyncActionCallback callback) {
		super(true);
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.PULL_NEW_INVITE_INFO;
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}

	@Override
	public String getPostTextParam() {
		return null;
	}

	@Override
	public int onRawResultContent(String rawResult) {
		// A non-200 status still returns 1; callers must check mResult.status themselves.
		if (!TextUtils.isEmpty(rawResult)) {
			try {
				PullInviteInfoResult mResult = new PullInviteInfoResult();
				JSONObject obj = new JSONObject(rawResult);
				mResult.status = obj.optInt("status");
				mResult.msg = obj.optString("msg");
				JSONObject object = obj.optJSONObject("data");
				if(object != null){
					// Gson matches JSON keys to field names, so data.invitecode lands in
					// info.invitecode and each process element becomes an InviteBean; with no data
					// object, info stays null.
					mResult.info = new Gson().fromJson(object.toString(), PullInviteInfo.class);
				}
				setResultObject(mResult);
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 2;
	}

	public static class PullInviteInfoResult {
		public int status;
		public String msg;
		public PullInviteInfo info;
	}
}
