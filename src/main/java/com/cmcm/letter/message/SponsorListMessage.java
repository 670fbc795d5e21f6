/*
 * Describes a sponsor list request built on ListBaseMessage. The constructor hands the uid, page
 * size and callback to that base, and the request sends the uid as its only query parameter.
 * buildBean turns one JSON object into a SponsorBean.
 */
package com.cmcm.letter.message;

import android.os.Parcelable;

import com.cmcm.bean.SponsorBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SponsorListMessage extends ListBaseMessage {
    public SponsorListMessage(String mUid, int mPageSize, AsyncActionCallback mCallback) {
        super(mUid, mPageSize, mCallback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SPONSOR_LIST;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> getParam = new HashMap<>();
        getParam.put("uid", this.mUid);
        return getParam;
    }

    @Override
    public Parcelable buildBean(JSONObject jsonObj) {
        SponsorBean sponsorBean = new SponsorBean();
        sponsorBean.setId(jsonObj.optString("id"));
        sponsorBean.setUid(jsonObj.optString("uid"));
        sponsorBean.setTitle(jsonObj.optString("title"));
        sponsorBean.setaName(jsonObj.optString("a_name"));
        sponsorBean.setaHot(jsonObj.optInt("a_hot"));
        sponsorBean.setbName(jsonObj.optString("b_name"));
        sponsorBean.setbHot(jsonObj.optInt("b_hot"));
        sponsorBean.setGlod(jsonObj.optInt("gold"));
        sponsorBean.setCount(jsonObj.optInt("count"));
        sponsorBean.setEndTime(jsonObj.optLong("end_time"));
        return sponsorBean;
    }

}
