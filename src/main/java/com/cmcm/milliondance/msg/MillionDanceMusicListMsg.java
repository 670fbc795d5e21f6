/*
 * Requests the dance music list from its configured URL with no query or body parameters. Parsing
 * of the reply is left to BaseMessage, which is given MillionDanceMusicListBean.class as the
 * target type; the constructor calls build() straight away.
 */
package com.cmcm.milliondance.msg;

import com.cmcm.milliondance.msg.bean.MillionDanceMusicListBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.visitorlist.msg.base.BaseMessage;

import java.util.Map;

public class MillionDanceMusicListMsg extends BaseMessage<MillionDanceMusicListBean> {

    public MillionDanceMusicListMsg(AsyncActionCallback callback) {
        super(MillionDanceMusicListBean.class, callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_MUSIC_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
