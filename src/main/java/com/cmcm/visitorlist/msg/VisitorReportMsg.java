/*
 * Request that reports a visitor uid to the server and expects nothing back. It has no callback
 * and no result type, and its body is the signed map holding only the uid.
 */
package com.cmcm.visitorlist.msg;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.visitorlist.msg.base.BaseMessage;
import com.cmcm.visitorlist.msg.base.IgnoreBean;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 *  访客上传网络
 */

public class VisitorReportMsg extends BaseMessage<IgnoreBean> {

    String uid;

    public VisitorReportMsg(String uid) {
        super(null, null);
        this.uid = uid;
        build();
    }


    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.VISITOR_REPORT_URL;
    }

    /**
     * Replaces BaseMessage's parsing, so the reply is never read and every response gives 0.
     */
    @Override
    public int onRawResultContent(String resultStr) {
        return 0;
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
