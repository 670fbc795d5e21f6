package com.cmcm.user.account.social.model.network;

import com.cm.common.http.HttpMsg;

/**
 * Base of the bind requests' HTTP listeners; each request answers every event itself.
 */
public abstract class AbstractHttpMsgListener implements HttpMsg.HttpMsgListener {
}
