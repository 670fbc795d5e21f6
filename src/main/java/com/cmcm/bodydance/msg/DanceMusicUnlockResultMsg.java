/*
 * Sends the unlock result for one dance music index to the unlock endpoint and reads back an
 * integer. The signed POST body holds only "index". onRawResultContent stores the data object's
 * "result" as the result object and returns 1 for status 200, or 2 for an empty, unparsable or
 * non-200 reply.
 */
package com.cmcm.bodydance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解锁结果回传
 */
public class DanceMusicUnlockResultMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String mIndex;

    public DanceMusicUnlockResultMsg( String index,AsyncActionCallback callback) {
        super(true);
        mIndex = index;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.DANCE_MUSIC_UNLOCK_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> httpParams = new HashMap<>();
        httpParams.put("index",mIndex);

        return SignatureGen.sign(httpParams);
    }


    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject object = new JSONObject(rawResult);
                int status = object.optInt("status");
                if (status == 200) {
                    Object dataObject = object.opt("data");
                    // The value stays 0 when data is missing or not a JSON object, and optInt also
                    // gives 0 when "result" is absent. So the caller cannot tell these cases from
                    // a server result of 0.
                    int result = 0;
                    if (dataObject instanceof JSONObject) {
                        result = ((JSONObject) dataObject).optInt("result");
                    }
                    // The int is autoboxed, so the callback receives an Integer object.
                    setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }


}
