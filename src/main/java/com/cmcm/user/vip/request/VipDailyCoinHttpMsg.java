/*
 * Asks the server for the VIP daily coin claim state and sets the parsed state as the result.
 * Callers go through the static request(), which builds the message with the private constructor
 * and queues it on HttpManager. The request carries no parameters. onRawResultContent first checks
 * code, then parses the same body again into a DailyCoinInfo.
 */
package com.cmcm.user.vip.request;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP每日金币领取状态
 */
public class VipDailyCoinHttpMsg extends SessionManager.BaseSessionHttpMsg2 {
    public static int defaultType = 1;

    private VipDailyCoinHttpMsg(AsyncActionCallback actionCallback) {
        super(false);
        setCallback(actionCallback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.vipDailyCoinUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * Holds status, msg and isget from the response. As a non-static inner class, each instance is
     * tied to an instance of the message.
     */
    public class DailyCoinInfo {
        public int status;
        public String msg;
        public int isGet;

        /**
         * Returns a fresh object and leaves the receiver untouched, which is why the caller writes
         * new DailyCoinInfo().parse(...). If data is absent, optJSONObject returns null and the
         * next call throws. The catch then leaves isGet at 0, while status and msg keep the values
         * already read.
         */
        public final DailyCoinInfo parse(String rawContent) {
            DailyCoinInfo info = new DailyCoinInfo();
            if (!rawContent.isEmpty()) {
                try {
                    JSONObject objectMsg = new JSONObject(rawContent);
                    info.status = objectMsg.optInt("status", 0);
                    info.msg = objectMsg.optString("msg", "");
                    JSONObject dataObject = objectMsg.optJSONObject("data");
                    info.isGet = dataObject.optInt("isget", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return info;
        }
    }

    @Override
    public int onRawResultContent(String rawContent) {
        try {
            JSONObject jsonObject = new JSONObject(rawContent);

            int code = jsonObject.optInt("code");

            // optInt turns a missing code into 0, so a reply without code also takes this success
            // branch.
            if (code == 0) {
                DailyCoinInfo info = new DailyCoinInfo().parse(rawContent);
                setResultObject(info);
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }

        return 2;
    }


    public static void request(AsyncActionCallback actionCallback) {
        VipDailyCoinHttpMsg httpMsg = new VipDailyCoinHttpMsg(actionCallback);
        HttpManager.getInstance().add(httpMsg);
    }

}
