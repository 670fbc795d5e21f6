/*
 * Reports a finished ad play for one type id. getPostTextParam builds a map of the hashed device
 * id, a seconds timestamp t, a sign from HMac.hmacMd5 and type_id, URL-encoding the last three,
 * then returns the map run through SignatureGen.sign. createSignature supplies t and sign from one
 * clock reading, so the two always match. onRawResultContent sets no result and gives 1 for status
 * 200 and 2 otherwise.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.HMac;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告播放结束提交服务器
 *
 */
public class ReportAdFinMsg extends SessionManager.BaseSessionHttpMsg2 {

    //通知服务器领奖信息
    private String typeId = "0";

    /**
     * The constructor overwrites the "0" default, even with null.
     */
    public ReportAdFinMsg(final String typeId, final AsyncActionCallback callback){
        super(false);
        this.typeId = typeId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.reportAdFinUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        // Index 0 is the timestamp and index 1 the sign computed over it, so they are put as t and
        // sign in that pairing.
        String[] tails = createSignature();
        try {
            paramsMap.put("t", URLEncoder.encode(tails[0],"UTF-8"));
            paramsMap.put("sign", URLEncoder.encode(tails[1],"UTF-8"));
            // typeId must not be null: URLEncoder.encode throws NullPointerException on null,
            // which this catch for UnsupportedEncodingException does not cover.
            paramsMap.put("type_id", URLEncoder.encode(typeId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = SignatureGen.sign(paramsMap);
        return result;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        // Null or empty text, a parse failure or any status but 200 gives 2.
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

    /**
     * t is the first 10 digits of the millisecond clock, which is whole seconds while it has 13
     * digits: 1234567890123 gives 1234567890. The signed text is the uid, the hashed device id and
     * t joined with no separator.
     */
    private static String[] createSignature() {
        String[] result = new String[2];
        String t = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        StringBuilder sb = new StringBuilder();
        sb.append(AccountManager.getInstance().getUid());
        sb.append(Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        sb.append(t);
        String tmp = sb.toString();
        String sign = "";
        // If hmacMd5 throws, sign keeps its empty initial value and is returned as element 1
        // regardless.
        try{
            sign = HMac.hmacMd5(tmp);
        }catch (Exception e){
            e.printStackTrace();
        }
        result[0] = t;
        result[1] = sign;
        return result;
    }
}
