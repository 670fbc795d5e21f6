package com.cmcm.letter.Presenter;

import com.cmcm.bean.MessageBean;
import com.cmcm.letter.message.MyMessage;
import com.cmcm.letter.view.adapter.MessageAdapter;
import com.cmcm.letter.view.fragment.MsgRongFragment;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

/**
 * Pages of the user's system messages ("my messages") for the message-centre list.
 */
public class MessageListPresenter extends BaseListPresenter {

    private final MsgRongFragment fragment;

    public MessageListPresenter(MsgRongFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    protected SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> headers, int page, AsyncActionCallback callback) {
        return new MyMessage(page, callback);
    }

    /** Marks the shown message with this id as read. */
    public final void markRead(String id) {
        MessageAdapter adapter = fragment.getAdapter();
        if (adapter == null || id == null || adapter.getMessages() == null) {
            return;
        }
        for (MessageBean bean : adapter.getMessages()) {
            if (id.equals(bean.getId())) {
                bean.setUnread(false);
            }
        }
    }
}
