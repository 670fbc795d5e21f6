/*
 * Holds a parsed token reply: a status, a data part with user id and token, and a message, all
 * filled by Gson from JSON. Parsing also checks the status and opens the login screen when it is
 * 402.
 */
package com.torrovex.cmvideo.chat.request.result;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.google.gson.Gson;
import com.torrovex.db.Keepbase;

public class AccessTokenResult implements Keepbase {
    public int status;
    public Data data;
    private String msg;

    /**
     * Only code 402 has an effect; any other code returns without action.
     */
    public static void checkToken(int code) {
        if (code == 402) {
            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 1, 5);
        }
    }
    /**
     * Any failure during parsing or during the status check returns null instead of throwing.
     */
    public static AccessTokenResult parse(String result) {
        try {
            AccessTokenResult res = new Gson().fromJson(result, AccessTokenResult.class);
            checkToken(res.status);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isSuccess() {
        // Only status 200 counts as success.
        return status == 200;
    }

    public class Data implements Keepbase {
        public String userId;
        public String token;
    }
}
