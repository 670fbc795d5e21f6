/*
 * Receives messages, message contents and send-success events from the presenter.
 */
package com.cmcm.live.im;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public interface IMRoute {
    void onContent(MessageContent messageContent);

    void onMessage(Message message);

    void onSendSuccess();
}
