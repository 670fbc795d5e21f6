/*
 * Requests an image by index. The index string is the only POST field, and the map is passed
 * through SignatureGen.sign. onRawResultContent sets no result object, so the caller learns only
 * the code: 1 when status is 200, 2 otherwise.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按 index 请求图片
 */
public class GetPIcMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String index;

    public GetPIcMsg(final String index, final AsyncActionCallback callback){
        super(false);
        this.index = index;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GET_PIC_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramsMap = new HashMap<>();
        // index is put as given; a null index is stored in the map as a null value.
        paramsMap.put("index", index);
        String result = SignatureGen.sign(paramsMap);
        return result;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        // optInt yields 0 for an absent status, which like any non-200 value returns 2, as do
        // empty text and a parse failure.
        if(!TextUtils.isEmpty(rawResult)){
            try {
                JSONObject jsonObject = new JSONObject(rawResult);
                int status = jsonObject.optInt("status");
                if(status == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
