/*
 * Fetches one page of results for a topic with a GET request whose query carries the topic id,
 * page, a fixed page size of 10 and the country code from GlobalEnv. An empty reply or one that is
 * not valid JSON returns 2. Any parseable JSON object is stored whole as the result and returns 1.
 */
package com.cmcm.user.tag;

import android.text.TextUtils;

import com.cmcm.GlobalEnv;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTopicMessage extends SessionManager.BaseSessionHttpMsg2
{
	private int topicId;
	private int page;
	private int pageSize;
	
	public SearchTopicMessage(int topicId, int page, AsyncActionCallback actionCallback)
	{
		super(false);
		this.topicId = topicId;
		this.page = page;
		// The page size is not a parameter; every request asks for 10 items.
		this.pageSize=10;
		setCallback(actionCallback);
		build();
	}

	@Override
	public String getBaseUrl()
	{
		return ServerAddressUtils.searchTopicUrl;
	}

	@Override
	public Map<String, String> getGetTextParam()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("topicId", topicId+"");
		params.put("page", page+"");
		params.put("pagesize", pageSize+"");
		params.put("country", GlobalEnv.getCountryCode());
		return params;
	}

	@Override
	public String getPostTextParam()
	{
		// No POST body; all parameters go in the query string.
		return null;
	}

	@Override
	public int onRawResultContent(String rawContent)
	{
		if(TextUtils.isEmpty(rawContent)) {
            return 2;
        }
		try {
			JSONObject jsonObject = new JSONObject(rawContent);
			// No status field is checked, so an error reply that is valid JSON still counts as
			// success.
			setResultObject(jsonObject);
			return 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 2;
	}
}
