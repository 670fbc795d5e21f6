/*
 * Requests a page of the top-winner list for a trivia game or video. The constructor stores the
 * identifying values and the money unit, then signs, attaches the callback and builds.
 * getExtraParams always sends the page, page size, list type and money unit. It adds uid, vid,
 * index and gid only when they are set, and always adds hostuid. On status 200 the data object
 * becomes the result when present.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaTopWinnerListMessage extends BaseTriviaMessage {

    /**
     * Nothing in this class changes page, pageSize or listType, so each request asks for the first
     * 100 entries of list type 4.
     */
    private int page = 1;
    private int pageSize = 100;
    private int listType = 4;
    private String uid;
    private String gameId;
    private String videoId;
    private String hostUid;
    private int moneyUnit;
    private int index;

    public TriviaTopWinnerListMessage(String uid, String videoId, String hostUid, int index, String gameId, int moneyUnit, AsyncActionCallback callback){
        super(true);
        this.uid = uid;
        this.videoId = videoId;
        this.index = index;
        this.gameId = gameId;
        this.hostUid = hostUid;
        this.moneyUnit = moneyUnit;
        addSignature();
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_TOP_WINNER_LIST_URL;
    }

    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();

        // Numbers become strings by concatenation; for example, moneyUnit 2 is sent as "2".
        map.put("page", "" + page);
        map.put("pagesize", "" + pageSize);
        map.put("listtype", "" + listType);
        map.put("money_unit", "" + moneyUnit);
        if (!TextUtils.isEmpty(uid)) {
            map.put("uid", uid);
        }
        if (!TextUtils.isEmpty(videoId)) {
            map.put("vid", videoId);
        }
        // An index of 0 or below counts as not given and is left out.
        if (index > 0) {
            map.put("index", "" + index);
        }
        if (!TextUtils.isEmpty(gameId)) {
            map.put("gid", gameId);
        }

        // hostuid is put even when hostUid is null or empty, unlike the optional keys above.
        map.put("hostuid", hostUid);

        return map;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");
            if (status == 200) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    setResultObject(dataObject);
                    return 1;
                }
                // A successful status counts as success even without data
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
