/*
 * Requests the end-of-round figures for one game. It signs the game id into the POST body.
 * BaseMessage is given MillionDanceFinBean.class, and the reply is parsed into that type.
 */
package com.cmcm.milliondance.msg.bean;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.visitorlist.msg.base.BaseMessage;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class MillionDanceFinMsg extends BaseMessage<MillionDanceFinBean> {
    private String gid;
    public MillionDanceFinMsg(String gid,AsyncActionCallback callback) {
        super(MillionDanceFinBean.class, callback);
        this.gid = gid;
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_FIN_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // The only field signed is gid, sent as given. A null gid is put into the map unchanged.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("gid", gid);
        String params = SignatureGen.sign(paramsMap);
        return params;
    }


    /**
     * Always returns true. How that flag affects reply handling is decided in BaseMessage.
     */
    @Override
    public boolean getStatueCode() {
        return true;
    }
}
