/*
 * Fetches the two numbers the server returns under data and wraps them in a MatchHotNumberBo. The
 * request carries no GET or POST parameters. On status 200 the object is set as the result and 1
 * is returned; otherwise 2 is returned.
 */
package com.cmcm.match.message;

import android.text.TextUtils;

import com.cmcm.match.presenter.bo.MatchHotNumberBo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchHotNumberMessage extends SessionManager.BaseSessionHttpMsg2 {

    public MatchHotNumberMessage(AsyncActionCallback cb) {
        super(false);
        this.setCallback(cb);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.matchHotNumberUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                int status = json.optInt("status");
                if (status == 200) {
                    MatchHotNumberBo hotNumberBo = new MatchHotNumberBo();
                    JSONObject jsonObj = json.optJSONObject("data");
                    // The server's "from" value becomes rank and "to" becomes count; an absent key
                    // gives 0.
                    hotNumberBo.rank = jsonObj.optInt("from");
                    hotNumberBo.count = jsonObj.optInt("to");
                    setResultObject(hotNumberBo);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached for an empty body, a JSON parse failure or any status other than 200.
        return 2;
    }
}
