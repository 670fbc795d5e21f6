/*
 * Claims the reward for one box id. The constructor stores the id and callback, then calls build()
 * as its last step. getPostTextParam puts the id, the hashed device id and a t/sign pair from
 * TaskReportUtil into a map and passes it through SignatureGen.sign, whose string it returns.
 * onRawResultContent sets no result object and reduces the reply to 1 for status 200 and 2 for
 * anything else.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.pullnew.util.TaskReportUtil;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户领取红包
 *
 */
public class DayTaskBoxPickMsg extends SessionManager.BaseSessionHttpMsg2 {

    //用户领取的奖励 id
    private String boxId;

    public DayTaskBoxPickMsg(final String id, final AsyncActionCallback callback){
        super(false);
        boxId = id;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.dayTaskBoxPickUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", boxId);
        paramsMap.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        // Element 0 of the returned array becomes parameter t and element 1 becomes sign; each is
        // URL-encoded as UTF-8 before the map is signed.
        String[] tails = TaskReportUtil.INSTANCE.buildReportParams(boxId);
        try {
            paramsMap.put("t", URLEncoder.encode(tails[0],"UTF-8"));
            paramsMap.put("sign", URLEncoder.encode(tails[1],"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = SignatureGen.sign(paramsMap);
        return result;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        // Null or empty text, unparsable JSON and every status but 200 end at 2; a missing status
        // reads as 0 through optInt and so also gives 2.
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
