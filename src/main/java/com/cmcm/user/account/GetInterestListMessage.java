/*
 * Asks the server for the interest list of the logged-in user and hands it back as a List of
 * strings. The constructor sets the callback and calls build(). The POST body carries only the
 * current uid, signed. onRawResultContent turns data.list from a status-200 reply into the result
 * object.
 */
package com.cmcm.user.account;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInterestListMessage extends SessionManager.BaseSessionHttpMsg2 {

    public GetInterestListMessage(AsyncActionCallback callback) {
        super(false);
        this.setCallback(callback);

        build();
    }

    @Override
    protected Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected String getPostTextParam() {
        HashMap<String, String> postParmMap = new HashMap<String, String>();
        // The uid is read from AccountManager each time this method runs, so it reflects whichever
        // account is logged in at that moment.
        postParmMap.put("tuid", AccountManager.getInstance().getUid());
        return SignatureGen.sign(postParmMap);
    }

    @Override
    protected int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJson = new JSONObject(result);
                int code = resultJson.optInt("status");
                if (code == 200) {
                    JSONObject dataJson = resultJson.optJSONObject("data");
                    // A missing data object or list is not an error: the loop below is skipped and
                    // an empty list is still returned with code 1.
                    JSONArray listJson = dataJson != null ? dataJson.optJSONArray("list") : null;

                    List<String> interestList = new ArrayList<>();
                    for (int i = 0; listJson != null && i < listJson.length(); i ++) {
                        // optString turns each element into text, so a number such as 5 is stored
                        // as "5".
                        interestList.add(listJson.optString(i));
                    }
                    setResultObject(interestList);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    protected String getBaseUrl() {
        return ServerAddressUtils.GET_INTEREST_LIST_URL;
    }
}
