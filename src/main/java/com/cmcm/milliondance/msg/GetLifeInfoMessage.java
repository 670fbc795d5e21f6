/*
 * Requests a player's life info for one game by posting the signed gid and uid, and maps the whole
 * JSON reply onto MillionLifeInfoResult with Gson. The fragment reads data.moneylife, data.gold
 * and data.pass from that result.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.milliondance.bean.MillionLifeInfoResult;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class GetLifeInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String gid;
    private String uid;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_LIFE_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", gid);
        params.put("uid", uid);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                // Gson fills fields by name, so unknown or missing keys leave fields at their
                // defaults instead of failing; only malformed JSON reaches the catch and returns
                // 2.
                MillionLifeInfoResult result = new Gson().fromJson(resultContent, MillionLifeInfoResult.class);
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * gid and uid are stored before build() because getPostTextParam reads them; a null value goes
     * into the map as is.
     */
    public GetLifeInfoMessage(String gid, String uid, AsyncActionCallback callback) {
        super(true);
        this.gid = gid;
        this.uid = uid;
        setCallback(callback);
        build();
    }
}
