/*
 * Asks the server to remove a poster image, identified by its URL, for the logged-in user. The
 * constructor stores the URL before build() runs, because getPostTextParam puts it into the signed
 * POST body together with the current uid. A reply status of 200 yields code 1 and a null result;
 * anything else yields code 2.
 */
package com.cmcm.user.account;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PosterDeleteMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String url;

    public PosterDeleteMessage(String url, AsyncActionCallback callback) {
        super(false);
        this.url = url;
        this.setCallback(callback);

        build();
    }

    @Override
    protected Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected String getPostTextParam() {
        HashMap<String, String> postParmMap = new HashMap<String, String>();
        postParmMap.put("tuid", AccountManager.getInstance().getUid());
        postParmMap.put("url", url);
        return SignatureGen.sign(postParmMap);
    }

    @Override
    protected int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            JSONObject resultJson = null;
            try {
                resultJson = new JSONObject(result);
                int code = resultJson.optInt("status");
                if (code == 200) {
                    setResultObject(null);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on empty text, unparsable JSON or a non-200 status.
        return 2;
    }

    @Override
    protected String getBaseUrl() {
        return ServerAddressUtils.posterDeleteUrl;
    }
}
