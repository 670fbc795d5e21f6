/*
 * Builds and parses the ranking list request. getBaseUrl gives the ranking URL and
 * getPostTextParam adds the current page to the post parameters before signing them.
 * onRawResultContent turns the JSON response into a RankingListResult with page metadata, the
 * entries under "list", hasnext and an optional "myRank" entry, stores it with setResultObject and
 * returns a status code. parseRankingBean is shared by list entries and myRank.
 */
package com.cmcm.ranking.activity;

import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListMessage extends ListBaseMessage {

	public RankingListMessage(int ordertype, AsyncActionCallback callback, Map<String, String> data) {
		super(ordertype, callback, data, null);
	}

	@Override
	public String getBaseUrl() {
		String url;
		url = ServerAddressUtils.RANKING_LIST_URL;
		return url;
	}

	@Override
	public String getPostTextParam() {
		// mPage comes from the base class; put overwrites the previous page value on each call.
		postParameter.put("page", "" + mPage);
		return SignatureGen.sign((HashMap) postParameter);
	}

	/**
	 * Returns 4 for status 404, 1 after storing a parsed result, and 2 for empty input, any other
	 * status or a JSONException.
	 */
	@Override
	public int onRawResultContent(String resultString) {
		if (!TextUtils.isEmpty(resultString)) {
			try {
				JSONObject jsonObj;
				int statusCode;
				jsonObj = new JSONObject(resultString);
				statusCode = jsonObj.optInt("status");
				if (statusCode == 404) {
					return 4;
				}
				if (jsonObj.optInt("status") == 200) {
					RankingListResult result = new RankingListResult();
					JSONObject dataJson = jsonObj.optJSONObject("data");
					result.setTotal(dataJson.optInt("total"));
					result.setPage(dataJson.optInt("page"));
					result.setPageSize(dataJson.optInt("pageSize"));

					List<RankingBean> mlist = new ArrayList<>();
					JSONArray arrayJson = dataJson.optJSONArray("list");
					// A missing "list" gives an empty list, and the call still returns 1.
					if (arrayJson != null) {
						for (int i = 0; i < arrayJson.length(); i++) {
							JSONObject oneJson = arrayJson.getJSONObject(i);
							mlist.add(parseRankingBean(oneJson));
						}
					}
					result.setHasnext(dataJson.optInt("hasnext"));

					// "myRank" is optional; without it, rankingBean stays null in the result.
					JSONObject myRankJson = dataJson.optJSONObject("myRank");
					if (myRankJson != null) {
						result.rankingBean = parseRankingBean(myRankJson);
					}
					result.setList(mlist);
					setResultObject(result);
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 2;
	}

	private static RankingBean parseRankingBean(JSONObject jsonItem) throws JSONException {
		RankingBean bean = new RankingBean();
		// Each field is set only when its key is present; absent keys leave strings null and rank
		// 0.
		if (jsonItem.has("uid")) {
			bean.uid = jsonItem.optString("uid");
		}
		if (jsonItem.has("uname")) {
			bean.uname = jsonItem.optString("uname");
		}
		if (jsonItem.has("nickname")) {
			bean.nickname = jsonItem.optString("nickname");
		}
		if (jsonItem.has("face")) {
			bean.face = jsonItem.optString("face");
		}
		if (jsonItem.has("is_verified")) {
			bean.is_verified = jsonItem.optString("is_verified");
		}
		if (jsonItem.has("is_relation")) {
			bean.is_relation = jsonItem.optString("is_relation");
		}
		if (jsonItem.has("rank")) {
			bean.rank = jsonItem.optInt("rank");
		}

		if (jsonItem.has("score")) {
			RankingScore score = new RankingScore();
			// The score is read as a string and parsed again, so it may come as a nested object or
			// as JSON text. Missing s, a, b or c become 0, and malformed text throws, so the whole
			// response returns 2.
			String scoreString = jsonItem.optString("score");
			JSONObject scoreJson = new JSONObject(scoreString);
			score.total = scoreJson.optInt("s");
			score.scoreA = scoreJson.optInt("a");
			score.scoreB = scoreJson.optInt("b");
			score.scoreC = scoreJson.optInt("c");
			bean.score = score;
		}
		return bean;
	}

	@Override
	public Parcelable buildBean(JSONObject jsonItem) {
		return null;
	}

}
