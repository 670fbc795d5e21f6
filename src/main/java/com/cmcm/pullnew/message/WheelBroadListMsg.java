/*
 * Fetches the wheel's broadcast records. No GET or POST text parameters are supplied.
 * onRawResultContent collects each list element's record_text into a RewordListBean, sets it and
 * returns 1 when status is 200. Any other status, empty text or a JSON error returns 2 with no
 * result set.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.pullnew.bean.RewordListBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取转盘播报记录列表
 */
public class WheelBroadListMsg extends SessionManager.BaseSessionHttpMsg2 {

	public WheelBroadListMsg(final AsyncActionCallback callback) {
		super(false);
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.wheelBroadListUrl;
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
		if (!TextUtils.isEmpty(rawResult)) {
			try {
				JSONObject obj = new JSONObject(rawResult);
				int status = obj.optInt("status");
				// A 200 reply with no data or no list still sets an empty RewordListBean and
				// returns 1.
				if (status == 200) {
					RewordListBean mRewordList = new RewordListBean();
					JSONObject data = obj.optJSONObject("data");
					if (data != null) {
						JSONArray jsonArray = data.optJSONArray("list");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								// getJSONObject throws if an element is not an object, which
								// aborts the whole list: the catch returns 2 and nothing is set.
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								if (jsonObject != null) {
									// optString gives its empty default for a missing record_text,
									// so such an entry still takes a slot in the list.
									mRewordList.list.add(jsonObject.optString("record_text"));
								}
							}
						}
					}
					setResultObject(mRewordList);
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 2;
	}
}
