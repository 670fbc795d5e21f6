package com.torrovex.cmvideo.chat.parser;

import com.cmcm.match.message.msg.MatchActionMsg;
import com.cmcm.match.message.msg.MtachFaildMsg;
import com.cmcm.match.message.msg.MtachSuccessMsg;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * The random match's notices (pairing, failure, the partner's actions), sent to the user rather than to a room: the
 * content goes to the bus, where the match pages take it (onEventMainThread).
 */
public class MsgMatchParser extends AbMessageParser {
    @Override
    public final boolean handleMessage(Message message) {
        MessageContent content = message.getContent();
        if (content instanceof MtachSuccessMsg || content instanceof MtachFaildMsg || content instanceof MatchActionMsg) {
            EventBus.getDefault().post(content);
            return true;
        }
        return false;
    }
}
