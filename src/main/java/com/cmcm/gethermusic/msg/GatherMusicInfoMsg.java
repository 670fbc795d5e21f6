/*
 * A signed POST request for one music record by id. The constructor stores the id and callback
 * before calling build. On success, the result object is a GatherMusicBean parsed from the
 * response's data object.
 */
package com.cmcm.gethermusic.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatherMusicInfoMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String musicId;

    public GatherMusicInfoMsg(String musicId, AsyncActionCallback callback) {
        super(true);
        this.musicId = musicId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GATHER_MUSIC_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("musicId", musicId);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String responseText) {
        // 1 is returned only after a result is set. Empty text, a status other than 200, a missing
        // data object or a JSON parse error all return 2.
        if (!TextUtils.isEmpty(responseText)) {
            try {
                JSONObject jsonObject = new JSONObject(responseText);
                if (jsonObject.optInt("status") != 200) {
                    // A missing status reads as 0 through optInt, so it is treated as a failure.
                    return 2;
                } else {
                    JSONObject music = jsonObject.optJSONObject("data");
                    if (music != null) {
                        this.setResultObject(GatherMusicBean.fromJsonObject(music));
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } catch (JSONException e) {
                // NOOP do nothing
            }
        }

        return 2;
    }
}
