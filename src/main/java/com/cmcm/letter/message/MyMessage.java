/*
 * Requests one page of the user's message list through ListBaseMessage, which handles the body,
 * paging and reply parsing. This class adds only the endpoint and the mapping from each list
 * element to a MessageBean.
 */
package com.cmcm.letter.message;

import android.os.Parcelable;

import com.cmcm.bean.MessageBean;
import com.cmcm.shorts.utils.ServerAddressUtils;

import com.cmcm.user.account.AsyncActionCallback;
import org.json.JSONObject;

/**
 * 我的消息列表
 */
public class MyMessage extends ListBaseMessage {

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MY_MESSAGE_URL;
    }

    @Override
    protected Parcelable buildBean(JSONObject object) {
        // Through the opt getters, missing string fields become "" and missing numbers become 0.
        MessageBean bean = new MessageBean();
        bean.setContent(object.optString("content"));
        bean.setImg(object.optString("img"));
        bean.setMajorityId(object.optString("majority_id"));
        bean.setMajorityType(object.optInt("majority_type"));
        bean.setType(object.optInt("type"));
        bean.setSkip(object.optInt("skip"));
        bean.setTime(object.optLong("time"));
        return bean;
    }

    /**
     * Passes a null callback and leaves the page at 0 with no uid.
     */
    protected MyMessage() {
        super(null);
    }

    /** One page of the list, reported to callback. */
    public MyMessage(int page, AsyncActionCallback callback) {
        super(page, callback);
    }
}
