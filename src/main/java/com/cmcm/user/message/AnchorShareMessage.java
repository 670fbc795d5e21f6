/*
 * Posts a signed share report for one anchor uid. The body holds the uid plus AppUtil's device
 * info, signed by SignatureGen, and there are no query parameters. No callback is set before
 * build(). onRawResultContent ignores the reply body, so every response that reaches it counts as
 * success (1).
 */
package com.cmcm.user.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server that the user shared the profile of anchor uid; the answer is not read.
 */
public class AnchorShareMessage extends SessionManager.BaseSessionHttpMsg2 {

    private final String uid;

    public AnchorShareMessage(String uid) {
        super(true);
        this.uid = uid;
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.ANCHOR_SHARE_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(params);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        return 1;
    }
}
