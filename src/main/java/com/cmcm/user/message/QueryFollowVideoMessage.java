/*
 * Requests one page of follow videos. The constructor stores the page, fixes the page size at 30
 * and attaches the callback, then calls build, so both fields are set before build runs. The POST
 * body is a signed form of the paging values plus device info, and the whole parsed JSON reply
 * becomes the result object.
 */
package com.cmcm.user.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFollowVideoMessage extends SessionManager.BaseSessionHttpMsg2 {

    private int page;
    private int pageSize;

    public QueryFollowVideoMessage(int page, AsyncActionCallback callback) {
        super(true);
        this.page = page;
        this.pageSize = 30;
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.QUERY_FOLLOW_VIDEO_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "" + page);
        params.put("pagesize", "" + pageSize);
        Map<String, String> commonParams = AppUtil.getDeviceInfo();
        // Device info is merged after the paging keys, so a device key named page or pagesize
        // would replace that value before signing.
        params.putAll(commonParams);
        return SignatureGen.sign(params);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        // Any body that parses as a JSON object gives 1, and its contents are not checked. An
        // empty body or malformed JSON gives 2.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                this.setResultObject(jsonObject);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
        }
        return 2;
    }
}
