/*
 * Handles the outcome of sending a message. When a text message goes out, every route of the
 * presenter gets onSendSuccess and the text is logged. Other content types and null messages are
 * ignored, errors are only logged, and progress reports are dropped.
 */
package com.cmcm.live.im;

import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.IMManager;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.Iterator;

public final class SendMessageCallback implements IMManager.ActionCallback {
    /**
     * Only its routes list is read, at callback time, so routes added after construction also get
     * notified.
     */
    final IMPresenter presenter;

    public SendMessageCallback(IMPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onSuccess(Message message) {
        if (message != null && message.getContent() instanceof TextMessage) {
            if (presenter.routes != null) {
                // This iterates a snapshot of the copy-on-write list, so a route added during the
                // loop waits for the next send.
                for (Iterator<IMRoute> it = presenter.routes.iterator(); it.hasNext(); ) {
                    IMRoute route = it.next();
                    route.onSendSuccess();
                }
            }
            if (message != null && message.getContent() instanceof TextMessage) {
                StringBuilder stringBuilder = new StringBuilder();
                TextMessage textMessage = (TextMessage) message.getContent();
                String sb = stringBuilder.append("sendMessage onSuccess ").append(textMessage.getContent()).toString();
                LogHelper.d("zxhtest_im", sb);
            }
        }

    }

    @Override
    public final void onError(Message message, RongIMClient.ErrorCode errorCode) {
        String sb = new StringBuilder().append("sendMessage onError errorCode ").append(errorCode).toString();
        LogHelper.d("zxhtest_im", sb);
    }

    @Override
    public final void onProgress(int i) {

    }
}
