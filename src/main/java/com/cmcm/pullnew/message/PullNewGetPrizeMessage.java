/*
 * Claims an activity prize. The constructor keeps actId and channel, then calls build().
 * getPostTextParam adds an inner sign from SignUtil and runs the whole map through
 * SignatureGen.sign. onRawResultContent turns any parsable reply into a PullGetPrizeResult, so 1
 * means only that the reply parsed. Whether the prize was granted must be read from the result's
 * status and prizeGranted.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.pullnew.util.SignUtil;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 拉新活动领奖请求
 */
public class PullNewGetPrizeMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String actId;
    private String channel;

    public PullNewGetPrizeMessage(final String actId, String channel, final AsyncActionCallback callback) {
        super(true);
        this.actId = actId;
        this.channel = channel;
        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("actid", actId);
        paramsMap.put("channel", channel);
        // SignUtil gets, in this order, the account uid, actId, channel, the fixed string 3.6.3
        // and the hashed device id; its output is one more map entry that SignatureGen.sign then
        // processes with the rest.
        paramsMap.put("sign", SignUtil.INSTANCE.sign(AccountManager.getInstance().getUid(), actId, channel, "3.6.3",
                Commons.getAndroidIdMd5(BloodEyeApplication.getInstance())));
        String result = SignatureGen.sign(paramsMap);
        return result;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        // Any JSON object gives 1 even with a non-200 status; only empty text or a parse failure
        // gives 2 with no result set.
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                PullGetPrizeResult result = new PullGetPrizeResult();
                JSONObject obj = new JSONObject(rawResult);
                result.status = obj.optInt("status");
                result.msg = obj.optString("msg");
                // optBoolean is false when data is absent or not a boolean, and it also accepts
                // the strings true and false.
                result.prizeGranted = obj.optBoolean("data");
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.PULL_NEW_GET_PRIZE;
    }

    /**
     * status is 0 and msg is optString's empty default when the reply lacks those keys.
     */
    public static class PullGetPrizeResult {
        public int status;
        public String msg;
        public boolean prizeGranted;
    }
}
