/*
 * Builds a session HTTP request to the IM token URL, sending the current account uid as the userid
 * query parameter and no body. The reply counts as success only when data.code is 200 and
 * data.userid and data.token are non-empty. Then it returns 1 with the whole data object as
 * result. Other replies, including malformed JSON, return 2.
 */
package com.torrovex.cmvideo.chat.cmim.token;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMTokenQueryMsg
        extends SessionManager.BaseSessionHttpMsg2
{
    public IMTokenQueryMsg(AsyncActionCallback callback)
    {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl()
    {
        return ServerAddressUtils.IM_TOKEN_URL;
    }

    @Override
    public Map<String, String> getGetTextParam()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", AccountManager.getInstance().getUid());
        return params;
    }

    @Override
    public String getPostTextParam()
    {
        return null;
    }

    @Override
    public int onRawResultContent(String content)
    {
        try
        {
            JSONObject data = new JSONObject(content).getJSONObject("data");
            // Defaults to 0, so a reply without a code fails the 200 check.
            int code = data.optInt("code", 0);
            String userId = data.optString("userid");
            String token = data.optString("token");
            if ((code == 200) && (!TextUtils.isEmpty(userId)) && (!TextUtils.isEmpty(token)))
            {
                // The whole data object is passed on, and IMTokenManager reads userid and token
                // from it again.
                setResultObject(data);
                return 1;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return 2;
    }
}
