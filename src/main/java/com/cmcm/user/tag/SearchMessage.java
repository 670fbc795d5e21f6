/*
 * Sends a search as a POST with URL-encoded form fields and turns the JSON reply into a result
 * object for the callback. The constructor stores type, keyword, page and page size, and then
 * calls build(). onRawResultContent returns 1 only when the reply has status 200 and a data
 * object. For type 1 the data is parsed into a SearchResult whose users or videos and locations
 * come from the static parsers. Any other type hands the raw data object to the caller.
 */
package com.cmcm.user.tag;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMessage extends SessionManager.BaseSessionHttpMsg2
{
	private int type;
	private String keyword;
	private int page;
	private int pageSize;
	
	public SearchMessage(int type, String keyword, int page, int pageSize, AsyncActionCallback actionCallback)
	{
		super(false);
		this.type = type;
		this.keyword = keyword;
		this.page = page;
		this.pageSize = pageSize;
		setCallback(actionCallback);
		// Called last, so the fields and the callback are already in place when the request is
		// built.
		build();
	}

	@Override
	public String getBaseUrl()
	{
		return ServerAddressUtils.searchUrl;
	}

	@Override
	public Map<String, String> getGetTextParam()
	{
		// No query parameters; every parameter travels in the POST body.
		return null;
	}

	@Override
	public String getPostTextParam()
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			// For example, type 1, keyword "a b", page 2 and pageSize 20 give
			// "type=1&keyword=a+b&page=2&pagesize=20", since URLEncoder turns a space into '+'.
			builder.append("type=" + URLEncoder.encode(type + "", "UTF-8") + "&");
			builder.append("keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&");
			builder.append("page=" + URLEncoder.encode(page + "", "UTF-8") + "&");
			builder.append("pagesize=" + URLEncoder.encode(pageSize + "", "UTF-8"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 is a charset every Java platform must support, so this empty-body fallback
			// should not be reached.
			return "";
		}
		return builder.toString().trim();
	}

	@Override
	public int onRawResultContent(String rawContent)
	{
		try {
			JSONObject obj = new JSONObject(rawContent);
			// getInt throws when status is missing, which ends in the catch and returns 2.
			int status = obj.getInt("status");
			if(status == 200) {
				// getJSONObject throws rather than returning null when data is missing or not an
				// object, so that case also ends in the catch and returns 2.
				JSONObject data = obj.getJSONObject("data");
				if(data != null) {
					// The type given to the constructor decides the handling, not the type inside
					// the reply.
					if(type == 1) {
						// A parse failure inside parseSearchResult still leaves a partly filled
						// result, and this path still returns 1.
						AccountActionUtil.SearchResult result = parseSearchResult(data);
						setResultObject(result);
					}else {
						setResultObject(data);
					}
					// 1: success
					return 1;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 2: failure
		return 2;
	}
	
	/**
	 * type, keyword and data_info are required; if one is missing the JSONException is caught and
	 * the result keeps only the fields set before it. next_page defaults to 1 and description to
	 * "". Users are filled for type 1, videos and locations for type 2, and neither for any other
	 * type.
	 */
	private static AccountActionUtil.SearchResult parseSearchResult(JSONObject data) {
		AccountActionUtil.SearchResult result = null;
		if(data != null) {
			result = new AccountActionUtil.SearchResult();
			try {
				result.type = data.getInt("type");
				result.keyword = data.getString("keyword");
				result.nextPage = data.optInt("next_page", 1);
				result.description = data.optString("description", "");
				JSONArray dataInfos = data.getJSONArray("data_info");
				if(result.type == 1) {
					result.users =parseUserList(dataInfos);
				}else if(result.type == 2) {
					result.videos = parseVideoList(dataInfos);
					// location is required for type 2; if it is missing, videos are already set
					// but locations stays unset.
					JSONArray location = data.getJSONArray("location");
					result.locations = parseSpecialDescriptions(location);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Each element is parsed on its own, so a non-object element is skipped and the rest are kept;
	 * a null array gives an empty list.
	 */
	private static List<VideoDataInfo> parseVideoList(JSONArray array) {
		List<VideoDataInfo> list = new ArrayList<VideoDataInfo>();
		if(array != null) {
			for(int i=0;i<array.length();i++) {
				try {
					JSONObject json = array.getJSONObject(i);
					list.add(VideoDataInfo.fromJson(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * A missing type becomes -1, and missing strings become "" through optString; only a
	 * non-object element is dropped.
	 */
	private static List<AccountActionUtil.TagSpecialDescription> parseSpecialDescriptions(JSONArray array) {
		List<AccountActionUtil.TagSpecialDescription> list = new ArrayList<AccountActionUtil.TagSpecialDescription>();
		JSONObject obj = new JSONObject();
		if(array != null) {
			for(int i=0;i<array.length();i++) {
				try {
					AccountActionUtil.TagSpecialDescription description = new AccountActionUtil.TagSpecialDescription();
					obj = array.getJSONObject(i);
					description.type = obj.optInt("type", -1);
					description.keyword = obj.optString("keyword");
					description.uid = obj.optString("uid");
					description.vid = obj.optString("vid");
					description.linkUrl = obj.optString("url");
					list.add(description);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * user_id, nickname, face and praise are required; an entry missing any of them throws before
	 * the add, so the whole user is dropped. The other fields fall back to defaults.
	 */
	private static List<AccountActionUtil.SearchUserInfo> parseUserList(JSONArray array) {
		List<AccountActionUtil.SearchUserInfo> list = new ArrayList<AccountActionUtil.SearchUserInfo>();
		JSONObject obj = new JSONObject();
		for(int i=0;i<array.length();i++) {
			try {
				obj = array.getJSONObject(i);
				AccountActionUtil.SearchUserInfo user = new AccountActionUtil.SearchUserInfo();
				user.verified = obj.optInt("is_verified", 0);
				user.uid = obj.getString("user_id");
				user.nickName = obj.getString("nickname");
				user.faceUrl = obj.getString("face");
				user.praise = obj.getInt("praise");
				user.fansCount = obj.optInt("follower_count", 0);
				// Only the value 1 counts as followed; any other value, or no value, gives false.
				user.isFollowed = obj.optInt("is_followed", 0)==1;
				user.gender = obj.optInt("sex", -1);
				user.level = obj.optInt("level", -1);
				user.fans = obj.optString("fans");
				user.videoNum = obj.optString("video_num");
				user.shortId = obj.optString("short_id");
                list.add(user);
            }catch (JSONException e) {
                e.printStackTrace();
            }
		}
		return list;
	}
}
