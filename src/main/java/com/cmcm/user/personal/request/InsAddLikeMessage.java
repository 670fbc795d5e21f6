/*
 * Sends a like action to the like URL, with tuid, sid, otype, feed_id and type as GET parameters.
 * It reports only whether the response status is 200 (returns 1) or not (returns 2); no result
 * object is set.
 */
package com.cmcm.user.personal.request;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InsAddLikeMessage extends SessionManager.BaseSessionHttpMsg2{
    private int otype;
    private String tuid;
    private String feedId;
    private String type;
    private String sid;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.insAddLikeUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String,String>  stringHashMap = new HashMap<String, String>();
        // Each value is joined with "" so that a null field is sent as the text "null" instead of
        // throwing.
        stringHashMap.put("tuid", tuid + "");
        stringHashMap.put("sid", sid + "");
        stringHashMap.put("otype", otype + "");
        stringHashMap.put("feed_id", feedId + "");
        stringHashMap.put("type", type + "");
        return stringHashMap;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {

        try {
            // A body that is not valid JSON throws JSONException and returns 2.
            JSONObject json = new JSONObject(rawResultContent);
            int status = json.optInt("status"); // error status
            if(status==200){
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }


}
