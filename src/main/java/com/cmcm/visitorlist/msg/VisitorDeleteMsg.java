/*
 * Request that asks the server to delete one visitor. It posts the signed uid to the
 * visitor-delete URL and hands the caller's callback to BaseMessage. Passing a null result type
 * makes BaseMessage store a plain placeholder Object instead of parsing the reply's data.
 */
package com.cmcm.visitorlist.msg;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.visitorlist.msg.base.BaseMessage;
import com.cmcm.visitorlist.msg.base.IgnoreBean;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 *  删除访客功能
 */

public class VisitorDeleteMsg extends BaseMessage<IgnoreBean> {
    String uid;

    public VisitorDeleteMsg(String uid, AsyncActionCallback callback) {
        super(null, callback);
        this.uid = uid;
        build();
    }


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.VISITOR_DELETE_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("uid", uid);

        return SignatureGen.sign(paramMap);
    }
}
