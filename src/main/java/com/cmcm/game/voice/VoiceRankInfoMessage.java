/*
 * Requests the voice ranking for a target user and video and parses the JSON reply into a Result.
 * getBaseUrl and getGetTextParam describe a GET request carrying tuid and videoId.
 * onRawResultContent reads the data object, passes it to parseResult and stores the outcome with
 * setResultObject. parseResult builds rank rows through parseRank and vote-gift tickets through
 * parseVoteGiftListArray, keeping only entries with a non-empty id.
 */
package com.cmcm.game.voice;

import android.text.TextUtils;

import com.cmcm.game.voice.model.Ticket;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRankInfoMessage extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * Sent as the tuid and videoId query parameters.
     */
    private String targetUid;
    private String videoId;

    @Override
    public int onRawResultContent(String rawResult) {
        // Returns 1 only after a Result is stored and 2 otherwise. An empty body, malformed JSON
        // or a missing data object (getJSONObject throws JSONException) all reach the final return
        // without setting a result.
        if(!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject resultObject = new JSONObject(rawResult);
                JSONObject dataObject = resultObject.getJSONObject("data");
                Result data = parseResult(dataObject);
                if (data != null) {
                    setResultObject(data);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 2;
    }

    private static Result parseResult(JSONObject dataObject) {

        if(dataObject == null) {
            return null;
        }

        Result result = new Result();

        // A missing ranklist leaves rankList null rather than empty, so readers must handle both
        // cases. Non-object elements (optJSONObject gives null) and rows with an empty uid are
        // skipped.
        JSONArray rankingListArray = dataObject.optJSONArray("ranklist");
        if (rankingListArray != null) {
            result.rankList = new ArrayList<>();
            for (int i = 0; i < rankingListArray.length(); i++) {
                JSONObject rankingObject = rankingListArray.optJSONObject(i);
                VoiceGame.VoiceGameData data = parseRank(rankingObject);
                if (data != null && !TextUtils.isEmpty(data.uid)) {
                    result.rankList.add(data);
                }
            }
        }

        // The same rule applies to voteGiftList: ticketList stays null when the key is absent, and
        // gifts with an empty id are dropped.
        JSONArray voteGiftListArray = dataObject.optJSONArray("voteGiftList");
        if (voteGiftListArray != null) {
            result.ticketList = new ArrayList<>();
            for (int i = 0; i < voteGiftListArray.length(); i++) {
                JSONObject giftObject = voteGiftListArray.optJSONObject(i);
                Ticket data = parseVoteGiftListArray(giftObject);
                if (data != null && !TextUtils.isEmpty(data.id)) {
                    result.ticketList.add(data);
                }
            }
        }
        // optString and optInt fall back to their defaults (empty string, 0) when a key is
        // missing, so these fields never fail the parse.
        result.noticeImgUrl = dataObject.optString("noticeImgUrl");
        result.showDuration = dataObject.optInt("showDuration");


        return result;
    }

    /**
     * Every field falls back to the opt default, so a row without uid gets an empty uid, which
     * parseResult filters out. rank is passed before vote to match the constructor's parameter
     * order.
     */
    private static VoiceGame.VoiceGameData parseRank(JSONObject object) {
        if (object == null) {
            return null;
        }
        String uid = object.optString("uid");
        String username = object.optString("uname");
        String logo = object.optString("logo");
        int vote = object.optInt("vote");
        int rank = object.optInt("rank");
        String relation = object.optString("relation");
        String is_verified = object.optString("is_verified");

        return new VoiceGame.VoiceGameData(uid, username, logo, rank, vote, relation, is_verified);
    }

    /**
     * num goes through setNum while the other fields are assigned directly. Every value uses the
     * opt default when absent.
     */
    private static Ticket parseVoteGiftListArray(JSONObject object) {
        if (object == null) {
            return null;
        }

        Ticket ticket = new Ticket();
        ticket.id = object.optString("id");
        ticket.setNum(object.optInt("num"));
        ticket.gold = object.optString("gold");
        ticket.name = object.optString("name");
        ticket.img = object.optString("img");
        ticket.animationType = object.optInt("animationType");

        return ticket;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/voice/getVoiceRankList";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("tuid", targetUid);
        params.put("videoId", videoId);
        return params;
    }


    /**
     * Parsed reply: rankList and ticketList are null when their arrays were absent, and
     * showDuration is 0 when missing.
     */
    public static class Result {
        public ArrayList<VoiceGame.VoiceGameData> rankList;
        public ArrayList<Ticket> ticketList;
        public String noticeImgUrl;
        public int showDuration;
    }

}
