/*
 * Sends a parameterless GET request to a fixed dispatch endpoint and hands back the data.addr
 * string of the reply as the result object. Result code 1 means the JSON was parsed; 2 means
 * parsing failed.
 */
package com.torrovex.cmvideo.chat.cmim.servers;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMServerDispatchMsg extends SessionManager.BaseSessionHttpMsg2
{
    public IMServerDispatchMsg(AsyncActionCallback callback)
    {
        super(false);
        setCallback(callback);
        userGETMethod();
        build();
    }

    @Override
    public String getBaseUrl()
    {
        return "https://dispatch.example/get";
    }

    @Override
    public Map<String, String> getGetTextParam()
    {
        return null;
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
            // A missing addr still gives code 1 with an empty string, so callers must check the
            // value; IMServerManager drops it because splitting "" on ':' yields one part, not
            // two.
            setResultObject(data.optString("addr", ""));
            return 1;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached when the body or its data object is not valid JSON.
        return 2;
    }
}
