/*
 * Request for one page of a user's visitor list. It posts the signed uid and page to the
 * visitor-list URL. BaseMessage then uses Gson to parse the reply's data field into
 * VisitorListData for the callback.
 */
package com.cmcm.visitorlist.msg;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.visitorlist.msg.base.BaseMessage;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 *  历史访客列表 Msg
 */

public class VisitorListMsg extends BaseMessage<VisitorListData> {

    String uid;
    /**
     * Sent unchanged as the page parameter, so the caller chooses the page string.
     */
    String page;

    public VisitorListMsg(String uid, String page, AsyncActionCallback callback) {
        super(VisitorListData.class, callback);
        this.uid = uid;
        this.page = page;
        build();
    }


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.VISITOR_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("page", page);

        return SignatureGen.sign(paramMap);
    }
}
