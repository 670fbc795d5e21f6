/*
 * Fetches the currency balance and the list of dance props, and returns them together as one
 * DanceoffPropsBean. No query or body parameters are sent. onRawResultContent reads "balance" and
 * the "list" array from data, parses each element with DancePropsBean.parse, and returns 1 on
 * status 200 or 2 otherwise.
 */
package com.cmcm.bodydance.msg;

import android.text.TextUtils;

import com.cmcm.bodydance.msg.bean.DancePropsBean;
import com.cmcm.bodydance.msg.bean.DanceoffPropsBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取货币道具列表
 */
public class DancePropsMsg extends SessionManager.BaseSessionHttpMsg2 {

    public DancePropsMsg(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.DANCE_PROPS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // This request carries no body parameters, so nothing is signed.
        return null;
    }


    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject object = new JSONObject(rawResult);
                int status = object.optInt("status");
                if (status == 200) {
                    // Unlike optJSONObject, getJSONObject throws when data is missing, so after
                    // this line dataObject is never null. A missing balance, or one that cannot be
                    // read as a number, also throws from getDouble. Either case ends in the catch
                    // and returns 2 with no result set.
                    JSONObject dataObject = object.getJSONObject("data");
                    DanceoffPropsBean danceoffPropsBean = null;
                    if(dataObject instanceof JSONObject){
                        danceoffPropsBean = new DanceoffPropsBean();
                        danceoffPropsBean.setBalance(dataObject.getDouble("balance"));
                    }
                    JSONArray list = dataObject.optJSONArray("list");
                    List<DancePropsBean> dataLists = new ArrayList<>();
                    // A missing list is allowed: the null check in the loop condition leaves
                    // dataLists empty, and the call still returns 1.
                    for ( int i =0;list != null && i < list.length();i++){
                        DancePropsBean beanList = DancePropsBean.parse(list.getJSONObject(i));
                        dataLists.add(beanList);
                    }
                    danceoffPropsBean.setPropsBeanList(dataLists);
                    setResultObject(danceoffPropsBean);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }


}
