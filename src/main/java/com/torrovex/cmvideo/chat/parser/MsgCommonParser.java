/*
 * Forwards a message to the default EventBus when the runtime class of its content is one of the
 * trivia classes, and reports true exactly in that case.
 */
package com.torrovex.cmvideo.chat.parser;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.Message;

public class MsgCommonParser extends AbMessageParser {
    @Override
    public final boolean handleMessage(Message message) {
        boolean needInterrupt = message.getContent() != null && MsgCommonHelp.isTriviaContentClass(message.getContent().getClass());
        if (needInterrupt) {
            EventBus.getDefault().post(message.getContent());
        }
        return needInterrupt;
    }
}
