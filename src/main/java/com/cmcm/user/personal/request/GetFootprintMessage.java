/*
 * Fetches one page of footprint entries for the signed-in user, 30 per page.
 * CommonConflict.hasConflictA chooses the URL: the voice host's selfFoot path or the footprint
 * URL. onRawResultContent returns 2 for status 400 or any JSON error. Otherwise it stores a null
 * result when data is the text {}, or maps each array element into a FootprintsBo and stores the
 * list, returning 1 in both cases.
 */
package com.cmcm.user.personal.request;

import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.personal.bo.FootprintsBo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFootprintMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int pageIndex;
    private int pageSize;

    public GetFootprintMessage(AsyncActionCallback callback, int pageNo) {
        super(false);
        this.pageIndex = pageNo;
        // The page size is fixed at 30; callers choose only the page index.
        this.pageSize = 30;
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return CommonConflict.hasConflictA ? ServerAddressUtils.voiceHost + "/voice/selfFoot" : ServerAddressUtils.footprintUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String,String> paramsGet = new HashMap<String, String>();
        // The uid is read from AccountManager when the parameters are built, not when the message
        // is constructed.
        paramsGet.put("uid", AccountManager.getInstance().getUid());
        paramsGet.put("page_index",""+pageIndex);
        paramsGet.put("page_size", ""+pageSize);
        return paramsGet;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        try {
            JSONObject json = new JSONObject(rawResultContent);
            // Only 400 is treated as failure here; any other status, including a missing one read
            // as 0, goes on to parse data.
            int status = json.optInt("status"); // error status
            if (status == 400) {
                return 2;
            }
            // getString throws when data is absent, which returns 2; comparing its text to {}
            // separates an empty object from an array.
            final String strData = json.getString("data");
            if (strData.equals("{}")) {
                this.setResultObject(null);
            } else {
                List<FootprintsBo> footprintList= new ArrayList<FootprintsBo>();
                // If data is neither {} nor an array, getJSONArray throws and the method returns
                // 2.
                JSONArray jarray = json.getJSONArray("data");
                if (jarray != null) {
                    for (int arrayIndex = 0; arrayIndex < jarray.length(); ++arrayIndex) {
                        JSONObject object = jarray.getJSONObject(arrayIndex);
                        FootprintsBo objectNew = new FootprintsBo();
                        // Each FootprintsBo field takes the key named on its line; missing keys
                        // give an empty string or 0, except is_verified, which defaults to 2.
                        objectNew.remark = object.optString("logo");
                        objectNew.type = object.optInt("is_verified",2);
                        objectNew.timestamp = object.optLong("level");
                        objectNew.location = object.optString("sex");
                        objectNew.content = object.optString("name");
                        int relation = object.optInt("relation", 0);
                        // A relation of 50001 or 50008 sets count to 1; any other value, including
                        // the default 0, sets 0.
                        if (50001 == relation || 50008 == relation) {
                            objectNew.count = 1;
                        }else {
                            objectNew.count = 0;
                        }
                        objectNew.duration = object.optLong("time");
                        objectNew.footprintId = object.optString("uid");
                        footprintList.add(objectNew);
                    }
                }
                // The stored list is empty, not null, when data is an empty array.
                this.setResultObject(footprintList);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }
}
