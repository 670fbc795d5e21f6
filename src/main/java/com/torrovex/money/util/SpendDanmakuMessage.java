/*
 * Spends gold on a danmaku for a video by posting vid to giftHost + "/gift/bsToVideo". parseResult
 * maps the reply's "data" object into a Result. When data.status is 1, that Result has status 1
 * and holds pre_gold, remain_gold and the style. Any other data.status gives a Result with every
 * field set to zero. In both cases the method returns 1 with that result set.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpendDanmakuMessage extends SessionManager.BaseSessionHttpMsg2 {
	
	private String videoId;

	public SpendDanmakuMessage(String vid,AsyncActionCallback callback) {
		super(false);
		videoId = vid;
		setCallback(callback);
		build();
	}

	/**
	 * parseResult sets status to either 1 or 0; the gold amounts are read as ints.
	 */
	public static class Result {
		public int status = 0;
		public int preGold;
		public int remainGold;
		public int danmakuStyle;
	}
	
	@Override
	public String getPostTextParam() {
		StringBuilder params = new StringBuilder();
		// The body is a single form-style pair built from videoId.
		params.append("vid=" + videoId);
		return params.toString();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.giftHost + "/gift/bsToVideo";
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}

	@Override
	public int onRawResultContent(String arg0) {
		if(!TextUtils.isEmpty(arg0)) {
			try {
				JSONObject jsonObject = new JSONObject(arg0);
				// A missing "data" object throws, and the method returns 2.
				JSONObject data = jsonObject.getJSONObject("data");
				if(data != null) {
				    Result result = parseResult(data);
				    if(null != result) {
				        setResultObject(result);
				        return 1;
				        
				    }
				}
			} catch(JSONException e) {
			    e.printStackTrace();
			}
		}
		return 2;
	}
	
	private static Result parseResult(JSONObject jsonObject) {
        Result result = null;
        try {
            result = new Result();
            int status = jsonObject.getInt("status");
            if(status == 1) {
                result.status = 1;
                result.preGold = jsonObject.getInt("pre_gold");
                result.remainGold = jsonObject.getInt("remain_gold");
                // The reply spells the key "danmukuStyle"; when it is absent the style is 0.
                if(jsonObject.has("danmukuStyle")){
                    result.danmakuStyle = jsonObject.getInt("danmukuStyle");
                }else{
                    result.danmakuStyle = 0;
                }
            }else {
                result.status = 0;
                result.preGold = 0;
                result.danmakuStyle = 0;
                result.remainGold = 0;
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
