/*
 * Signed POST request that blocks one user for the signed-in account on the letter server and,
 * once the server confirms, records the block locally. The blocked uid and the callback are stored
 * before build is called.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cm.common.run.IOThreadHandler;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;
import com.torrovex.db.DataManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToBlacklistMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String blackUid;

    public AddToBlacklistMessage(String blackUid, AsyncActionCallback callback) {
        super(false);
        this.blackUid = blackUid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.LETTER_SERVER + "/converse/setHostidBlack";
    }

    /**
     * Posts the current user's uid as hostid and the target as blackuid, plus device info. putAll
     * runs last, so a device-info key with either name would replace that value. The whole map is
     * signed.
     */
    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("hostid", AccountManager.getInstance().getUid());
        paramMap.put("blackuid", blackUid);
        paramMap.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(paramMap);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        // Success needs an outer status of 200 and also a data status of 1, and gives 1. A missing
        // data object throws and, like every other case, yields 2.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                int status = json.optInt("status");
                if (status == 200) {
                    JSONObject js = json.getJSONObject("data");
                    if (1 == js.optInt("status")) {
                        // The local mute write is posted to the IO thread, so 1 is returned before
                        // that write finishes.
                        IOThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                DataManager.getInstance();
                                DataManager.addMute(blackUid, AccountManager.getInstance().getUid());
                            }
                        });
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
