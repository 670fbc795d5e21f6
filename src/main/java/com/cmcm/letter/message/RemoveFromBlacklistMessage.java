/*
 * Asks the server to take one user off the current account's blacklist and, once it confirms,
 * removes the matching mute record from the local database. The signed body holds the host uid,
 * the blacklisted uid and the AppUtil.getDeviceInfo() values. Success needs an outer status of 200
 * and a status of 1 inside data. Only then is the database work posted and 1 returned, with no
 * result object stored.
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

public class RemoveFromBlacklistMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String blackUid;

    public RemoveFromBlacklistMessage(String blackUid, AsyncActionCallback callback) {
        super(false);
        this.blackUid = blackUid;
        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BASE_HOST + "/converse/delHostidBlack";
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("hostid", AccountManager.getInstance().getUid());
        params.put("blackuid", blackUid);

        params.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                if (json.optInt("status") == 200) {
                    JSONObject data = json.getJSONObject("data");
                    // An outer 200 paired with an inner status other than 1 still returns 2 and
                    // leaves the local record untouched.
                    if (1 == data.optInt("status")) {
                        // The removal runs later on the IO thread, so 1 is returned before the
                        // record is gone, and the current uid is read again when the task runs.
                        IOThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                DataManager.getInstance().removeMute(blackUid, AccountManager.getInstance().getUid());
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
