/*
 * Fetches a host's guard information for a video and parses it into a GuardInfoBean. The
 * constructor stores hostId and videoId, registers the callback and calls build(), and the GET
 * query carries hostid and videoid. onRawResultContent reads the reply's data object through
 * parseGuardInfo, stores the bean with setResultObject and returns 1. It returns 2 when the body
 * is empty, is not JSON, or has no data object. GuardBean and GuardInfoBean are also the shapes
 * used by the purchase reply and by GuardinManager's cached state.
 */
package com.cmcm.user.guardin;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuardinInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String hostId;
    private String videoId;

    public static class GuardBean {
        public String avatar;
        public String name;
        public String sex;
        public String uid;
    }

    public static class GuardInfoBean {
        public long guardDuration;
        public boolean hasGuard;
        /**
         * lastUpdateTime stays 0 until a caller stamps it, because parsing never sets it.
         */
        public long lastUpdateTime = 0L;
        public ArrayList<GuardBean> guardList;
        public GuardBean myGuard;
        /**
         * minPrice and priceInterval start at 1000, and parseGuardInfo uses the same 1000 when the
         * reply omits them.
         */
        public int minPrice = 1000;
        public int priceInterval = 1000;
    }

    public GuardinInfoMessage(String hostId, String videoId, AsyncActionCallback cb) {
        super(true);
        this.hostId = hostId;
        this.videoId = videoId;
        setCallback(cb);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiBaseUrl + "/guard/guardinfo";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("hostid", this.hostId);
        params.put("videoid", this.videoId);
        return params;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject jsonObj = new JSONObject(rawResult);
                JSONObject dataJson = jsonObj.getJSONObject("data");
                GuardInfoBean r = parseGuardInfo(dataJson);
                if (r != null) {
                    setResultObject(r);
                    return 1;
                }
                return 2;
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
        }
        return 2;
    }

    private static GuardInfoBean parseGuardInfo(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        GuardInfoBean result = null;
        try {
            result = new GuardInfoBean();
            result.minPrice = jsonObj.optInt("guardMinPrice", 1000);
            result.priceInterval = jsonObj.optInt("priceInterval", 1000);
            result.guardDuration = jsonObj.optLong("guardDuration", 0L);
            // hasGuard is true only for the integer 1; a 0, any other number or an absent key
            // gives false.
            result.hasGuard = jsonObj.optInt("hasGuard", 0) == 1;
            if (result.hasGuard) {
                // the current guard's fields sit directly in the data object
                result.myGuard = parseGuard(jsonObj);
            } else {
                result.myGuard = null;
            }
            // A missing guard_list throws here, and the catch still returns the bean with prices,
            // duration and myGuard filled and guardList null.
            JSONArray guardListArray = jsonObj.getJSONArray("guard_list");
            if (guardListArray != null) {
                result.guardList = new ArrayList<>();
                for (int i = 0; i < guardListArray.length(); i++) {
                    GuardBean bean = parseGuard(guardListArray.getJSONObject(i));
                    // parseGuard never returns null, so only the uid check filters entries and an
                    // entry without a uid is skipped.
                    if (!TextUtils.isEmpty(bean.uid)) {
                        result.guardList.add(bean);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static GuardBean parseGuard(JSONObject obj) {
        GuardBean guard = new GuardBean();
        guard.uid = obj.optString("uid", "");
        guard.name = obj.optString("name", "");
        guard.avatar = obj.optString("avatar", "");
        // Absent string fields become empty strings, and an absent sex becomes "-1".
        guard.sex = obj.optString("sex", "-1");
        return guard;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
