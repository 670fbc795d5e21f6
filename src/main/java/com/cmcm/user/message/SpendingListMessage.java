/*
 * Lists spending records through the shared list message base, which receives the session id,
 * offset and callback. This subclass only supplies the endpoint and turns each JSON item into a
 * SpendingBean.
 */
package com.cmcm.user.message;

import android.os.Parcelable;

import com.cmcm.bean.SpendingBean;
import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import org.json.JSONObject;

public class SpendingListMessage extends ListBaseMessage {

    public SpendingListMessage(String sessionId, int offset, AsyncActionCallback callback) {
        super(sessionId, offset, callback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SPENDING_LIST_URL;
    }

    @Override
    public Parcelable buildBean(JSONObject jsonArray) {
        SpendingBean bean = new SpendingBean();
        bean.setTime(jsonArray.optLong("time"));
        bean.setCheezNum(jsonArray.optLong("gold"));
        bean.setTitle(jsonArray.optString("title"));
        return bean;
    }

}
