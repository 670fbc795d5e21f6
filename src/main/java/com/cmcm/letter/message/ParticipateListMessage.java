/*
 * Requests one page of the participation list for a given uid through ListBaseMessage and maps
 * each list element into a ParticipateBean.
 */
package com.cmcm.letter.message;

import android.os.Parcelable;

import com.cmcm.bean.ParticipateBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 助阵列表
 *
 */
public class ParticipateListMessage extends ListBaseMessage {

    public ParticipateListMessage(String uid, int page, AsyncActionCallback callback) {
        super(uid, page, callback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.PARTICIPATE_LIST_URL;
    }

    /**
     * Replaces the base query map, so the uid goes in the query string. When it is not empty, it
     * is also sent in the POST body that ListBaseMessage builds.
     */
    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", mUid);
        return map;
    }

    @Override
    public Parcelable buildBean(JSONObject object) {
        ParticipateBean bean = new ParticipateBean();
        bean.setId(object.optString("id"));
        bean.setUid(object.optString("uid"));
        bean.setTitle(object.optString("title"));
        bean.setaName(object.optString("a_name"));
        bean.setaHot(object.optInt("a_hot"));
        bean.setbName(object.optString("b_name"));
        bean.setbHot(object.optInt("b_hot"));
        bean.setaGold(object.optInt("a_gold"));
        bean.setbGold(object.optInt("b_gold"));
        bean.setEndTime(object.optLong("end_time"));
        bean.setSelect(object.optString("select"));
        return bean;
    }

}
