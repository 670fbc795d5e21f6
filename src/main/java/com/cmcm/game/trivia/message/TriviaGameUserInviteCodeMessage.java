/*
 * Posts an invite code for the signed-in session and maps the server status to a result code. The
 * class has no constructor of its own, so the public inviteCode field must be set before
 * getPostTextParam signs the one-entry body.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaGameUserInviteCodeMessage extends SessionManager.BaseSessionHttpMsg2 {


    public String inviteCode;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_USER_INVITE_CODE_URL;
    }


    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }


    @Override
    public String getPostTextParam() {
        HashMap<String, String> map = new HashMap<>();
        map.put("inviteCode", inviteCode);
        return SignatureGen.sign(map);
    }


    @Override
    public int onRawResultContent(String s) {
        if (TextUtils.isEmpty(s)) {
            return 2;
        }

        try {
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");
            // The raw status is kept as the result whatever its value. For example, 5002 is stored
            // as 5002 while the method returns 103.
            setResultObject(status);

            if (status == 200) {
                return 1;
            } else if (status == 5001) {
                return 102;
            } else if (status == 5002) {
                return 103;
            } else if (status == 5003) {
                return 101;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
