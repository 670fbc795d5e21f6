/*
 * Reports the outcome of a dance (score, level, calorie and combo) for a belongto_id to the result
 * endpoint, and parses the reply into a BodyDanceReportBean. getPostTextParam puts the five values
 * and an MD5 "sign" built over them into a map, then passes the map to SignatureGen.sign.
 * onRawResultContent stores the parsed bean and returns 1 for status 200, or 2 otherwise.
 */
package com.cmcm.bodydance.msg;

import android.text.TextUtils;

import com.cm.common.secretkey.MsgUtil;
import com.cmcm.bodydance.msg.bean.BodyDanceReportBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计结果上报
 */
public class BodyDanceResultMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String belongId;
    private String calorie;
    private String score;
    private String level;
    private String combo;

    // (ps：以上参数  从变量 到 这个方法，需要排序，并组装字符串)
    public BodyDanceResultMsg(String belongId1,String scroe, String level,
                              String calorie, String combo, AsyncActionCallback callback) {
        super(true);
        belongId = belongId1;
        score = scroe;
        this.level = level;
        this.calorie = calorie;
        this.combo = combo;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BODY_DANCE_RESULT_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> httpParams = new HashMap<>();
        httpParams.put("belongto_id", belongId);
        httpParams.put("calorie", calorie);
        httpParams.put("combo", combo);
        httpParams.put("level", level);
        httpParams.put("score", score);

        // The values are joined in the alphabetical order of their keys (belongto_id, calorie,
        // combo, level, score), not in the constructor's order, and a fixed suffix is appended.
        // For example, 7, 12.5, 3, A and 90 give "712.53A90" followed by the suffix. A null field
        // joins as the text "null".
        String sign = belongId + calorie + combo + level + score + "SIGN_SALT_PLACEHOLDER";
        // The MD5 of that string is added as "sign" next to the raw values, and then the whole map
        // is signed again by SignatureGen.
        String md5 = MsgUtil.md5(sign);
        httpParams.put("sign", md5);

        return SignatureGen.sign(httpParams);
    }


    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject object = new JSONObject(rawResult);
                int status = object.optInt("status");
                if (status == 200) {
                    // opt is used rather than optJSONObject, so data that is absent, an array or a
                    // string leaves bean null.
                    Object dataObject = object.opt("data");
                    BodyDanceReportBean bean = null;
                    if (dataObject instanceof JSONObject) {
                        bean = new BodyDanceReportBean();
                        bean.setCard(((JSONObject) dataObject).optString("card"));
                        bean.setCardUrl(((JSONObject) dataObject).optString("card_url"));
                        bean.setToUrl(((JSONObject) dataObject).optString("activity_url"));
                        JSONObject stayJsonObject = ((JSONObject) dataObject).optJSONObject("stay");
                        if (null != stayJsonObject) {
                            BodyDanceReportBean.Stay stay = new BodyDanceReportBean.Stay();
                            stay.setAlert(stayJsonObject.optInt("alert"));
                            stay.setTotal(stayJsonObject.optLong("total"));
                            bean.setStay(stay);
                        }
                    }
                    // A 200 reply therefore always returns 1, but the result object is null when
                    // data was not an object. Callers must check for null, as they must for
                    // getStay().
                    setResultObject(bean);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
