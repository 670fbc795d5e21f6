/*
 * Builds a signed POST that searches activities by title and page, and parses the reply into an
 * ActInfo stored as the request's result object. The constructor sets title and page before
 * calling build().
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索活动
 */
public class ActivitySearchMsg extends SessionManager.BaseSessionHttpMsg2{

    private int page = 1;
    private String title = "";

    public ActivitySearchMsg(String key, int pageId, AsyncActionCallback asyncActionCallback){
        super(true);
        title = key;
        page = pageId;
        setCallback(asyncActionCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.searchActivityUrl ;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // Page and title go into a map, which SignatureGen.sign turns into the POST body.
        HashMap<String, String> entityMap = new HashMap<String, String>();
        entityMap.put("page", String.valueOf(page));
        entityMap.put("title", title);
        return SignatureGen.sign(entityMap);
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        // 2 is returned for an empty body or unparseable JSON; 1 only once ActInfo.parse succeeds.
        int backStatus = 2;
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject reportObject = new JSONObject(rawResultContent);
                ActInfo res = ActInfo.parse(reportObject);
                setResultObject(res);
                backStatus = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return backStatus;
    }
}
