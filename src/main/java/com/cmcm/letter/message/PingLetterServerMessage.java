/*
 * Sends a bare request to a given server URL with no GET or POST parameters and attaches its own
 * callback, so a caller passes only the address.
 */
package com.cmcm.letter.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

/**
 * Ping 私信服务器
 */
public class PingLetterServerMessage extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * The /ping address on the letter server. The constructor accepts any URL, so this is one
     * value a caller can pass.
     */
    public static final String PING_URL = ServerAddressUtils.LETTER_SERVER_URL + "/ping";

    private String serverUrl;

    public PingLetterServerMessage(String url) {
        super(false);
        setCallback(new AsyncActionCallback() {
            @Override
            public final void onResult(int resultCode, Object resultObject) {
                StringBuilder sb = new StringBuilder();
                sb.append(serverUrl).append(" Result：").append(resultCode);
            }
        });
        // The callback reads serverUrl when it runs, not when it is created, so assigning it after
        // setCallback still works. It is also set before build() is called.
        serverUrl = url;
        build();
    }

    @Override
    public String getBaseUrl() {
        return serverUrl;
    }

    @Override
    public Map<String,String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        // Returns 0 for every reply without reading its content.
        return 0;
    }
}
