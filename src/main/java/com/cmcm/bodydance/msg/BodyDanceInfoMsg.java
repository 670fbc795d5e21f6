/*
 * Requests the dance list for a given index and gid from the body-dance info endpoint and turns
 * the reply into a BodyDancePropsBean. The constructor stores the parameters, sets the callback
 * and calls build(). getPostTextParam supplies the signed POST body with the type fixed to
 * "bodydance". onRawResultContent parses the JSON reply, stores the bean through setResultObject,
 * and returns 1 on success or 2 on any other outcome.
 */
package com.cmcm.bodydance.msg;

import android.text.TextUtils;

import com.cmcm.bodydance.msg.bean.BodyDancePropsBean;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取活动配置信息(舞蹈列表)
 */
public class BodyDanceInfoMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String gid;

    String index;

    /**
     * The fields are assigned before build() is called, so getPostTextParam already sees the given
     * values if build() reads it.
     */
    public BodyDanceInfoMsg(String index, String gid, AsyncActionCallback callback) {
        super(true);
        this.index = index;
        this.gid = gid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BODY_DANCE_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters are sent; all request data goes in the body from getPostTextParam.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> httpParams = new HashMap<>();
        httpParams.put("type", "bodydance");
        httpParams.put("gid",gid);
        httpParams.put("index",index);

        return SignatureGen.sign(httpParams);
    }


    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject object = new JSONObject(rawResult);
                int status = object.optInt("status");
                if (status == 200) {
                    JSONObject dataObject = object.optJSONObject("data");
                    if( dataObject != null){

                        BodyDancePropsBean bodyDancePropsBean = new BodyDancePropsBean();
                        bodyDancePropsBean.setIsBuyGid(dataObject.optInt("is_buy_gid"));

                        List<DanceMusicBean> dataLists = new ArrayList<>();
                        JSONArray list = dataObject.optJSONArray("list");
                        // A 200 reply whose data has no "list" array falls through to 2, even
                        // though is_buy_gid was read. An empty array still succeeds with an empty
                        // list.
                        if(list != null){
                            for ( int i =0;i < list.length();i++){
                                // An element that is not a JSON object makes getJSONObject throw.
                                // The catch below then returns 2 without setting any result.
                                DanceMusicBean beanList = DanceMusicBean.parse(list.getJSONObject(i));
                                dataLists.add(beanList);
                            }

                            bodyDancePropsBean.setBeanList(dataLists);
                            setResultObject(bodyDancePropsBean);
                            return 1;
                        }

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
