/*
 * Sends a signed POST carrying a page value to the win-list URL and turns the JSON reply into a
 * WinListBean result. The constructor stores the page and the callback before calling build().
 * onRawResultContent returns 1 once the parsed bean is set as the result object, and 2 for an
 * empty body or a JSONException.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.milliondance.bean.WinListBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MillionDanceMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String mPage;

    /**
     * The page is sent as a string exactly as given, with no check for null or empty.
     */
    public MillionDanceMsg(String page, AsyncActionCallback callback) {
        super(true);
        this.mPage = page;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_WIN_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // The POST body is the string SignatureGen.sign builds from a one-entry map holding
        // "page".
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("page", mPage);
        String params = SignatureGen.sign(paramsMap);
        return params;
    }

    @Override
    public int onRawResultContent(String s) {
        if (!TextUtils.isEmpty(s)) {
            JSONObject json = null;
            try {
                json = new JSONObject(s);
                setResultObject(WinListBean.parse(json));
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
