/*
 * Queries ServerAddressUtils.dayTaskUrl with the current user's uid sent as tuid, and reads the
 * show_daily_dot value from the reply into a ResultBean. Unlike the wheel messages, it passes true
 * to the base constructor and never reads a status field.
 */
package com.cmcm.pullnew.presenter;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DayTaskMessage extends SessionManager.BaseSessionHttpMsg2 {

    public DayTaskMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.dayTaskUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> map = new HashMap<>();
        map.put("tuid", AccountManager.getInstance().getUid());
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject json = new JSONObject(resultContent);
                ResultBean bean = new ResultBean();
                JSONObject object = json.optJSONObject("data");
                // Success depends only on a data object being present. The top-level status is
                // ignored, and a missing show_daily_dot gives 0.
                if (object != null) {
                    bean.showDailyDot = object.optInt("show_daily_dot");
                    setResultObject(bean);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * Result stored through setResultObject. showDailyDot holds the raw integer from the reply.
     */
    public static class ResultBean {
        public int showDailyDot;
    }
}
