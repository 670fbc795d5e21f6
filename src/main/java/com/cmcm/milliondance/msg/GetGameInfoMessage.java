/*
 * Posts a signed request with no parameters for the game info and parses the reply with
 * MillionGameInfoBean.parse.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.milliondance.bean.MillionGameInfoBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class GetGameInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_GAME_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The map is empty, so the body holds only what SignatureGen.sign itself produces.
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        // Returns 1 once the parsed bean is stored; an empty body or any exception thrown by parse
        // returns 2 with no result object set.
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                MillionGameInfoBean result = MillionGameInfoBean.parse(resultContent);
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public GetGameInfoMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }
}
