/*
 * Requests one page of service resources of a given type, 20 items per page, and turns each JSON
 * item into a DanceMusicBean through buildBean.
 */
package com.cmcm.message;

import android.os.Parcelable;

import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class ServiceResourceMessage extends ListBaseMessage {

    public ServiceResourceMessage(final String type, int page, AsyncActionCallback callback) {
        // The query map is an anonymous HashMap subclass filled in its instance initializer, which
        // captures the final type argument.
        super(page, callback, new HashMap<String, String>() {{
            put("type", type);
            put("pagesize", "20");
        }}, null);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SERVICE_RESOURCE_URL;
    }

    @Override
    public Parcelable buildBean(JSONObject jsonObject) {
        return DanceMusicBean.parse(jsonObject);
    }

}
