/*
 * Sends a block or unblock request for one user as a signed POST and maps the server reply to a
 * result code. The constructor stores the target uid and operation and attaches the callback
 * before calling build(). getPostTextParam merges those two values with device info and signs the
 * map. onRawResultContent returns 1 for a successful reply and 2 for anything else.
 */
package com.cmcm.blocklist.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockUserMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String blackUid;
    private String operation;

    public BlockUserMsg(String blackUid, String op, AsyncActionCallback callback) {
        super(false);
        this.blackUid = blackUid;
        operation = op;
        setCallback(callback);
        // Called last, so anything build() reads from this object, such as the target uid,
        // operation or callback, is already set.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BLOCK_USER_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("blackuid", blackUid);
        paramMap.put("op", operation);

        Map<String, String> deviceInfo = AppUtil.getDeviceInfo();
        // Device entries are merged after blackuid and op, so a device key with the same name
        // would replace either value.
        paramMap.putAll(deviceInfo);

        // The signed text built from the whole map is returned as-is and becomes the POST body.
        String text = SignatureGen.sign(paramMap);

        return text;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                int status = object.optInt("status");
                if (status == 200) {
                    int op = object.optInt("data");
                    // A status of 200 with data 0 or 1 gives 1. Because optInt returns 0 for a
                    // missing key, {"status":200} also gives 1. {"status":200,"data":5},
                    // {"status":500}, unparsable JSON and empty content all fall through to 2.
                    if (1 == op) {
                        return 1;
                    } else if (op == 0) {
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
