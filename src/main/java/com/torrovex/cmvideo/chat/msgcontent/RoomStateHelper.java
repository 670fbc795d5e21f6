/*
 * Chooses send and show probabilities for any message content. A content that implements
 * IRoomStateCallback answers for itself. Otherwise a static table keyed by exact class is used; it
 * has a single rule, for TextMessage. Any class not in the table falls back to a default that
 * always returns 1.0, and a null content gets 0.0 from both public methods.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.HashMap;

public class RoomStateHelper {
    /**
     * Filled once in the static initializer. Lookup uses getClass(), so a subclass of TextMessage
     * does not match the TextMessage entry.
     */
    private static HashMap<Class<? extends MessageContent>, IRoomStateCallback> callbacks;
    private static IRoomStateCallback defaultCallback;
    static {
        callbacks = new HashMap<>();
        callbacks.put(TextMessage.class, new IRoomStateCallback() {
            @Override
            public double probabilityOfSend(int sendingSize) {
                // Grows linearly with the number being sent: 500 gives 0.05, 10000 gives 1.0, and
                // larger counts go above 1.0. Zero or a negative count gives 1.0.
                return sendingSize > 0 ? (0.0001 * sendingSize) : 1.0;
            }

            @Override
            public double probabilityOfShow(int queueSize) {
                return 1.0;
            }
        });

        defaultCallback = new IRoomStateCallback() {
            @Override
            public double probabilityOfSend(int sendingSize) {
                return 1.0;
            }

            @Override
            public double probabilityOfShow(int queueSize) {
                return 1.0;
            }
        };
    }

    private static IRoomStateCallback getCallback(MessageContent msgContent) {
        IRoomStateCallback cb = null;
        if (msgContent != null) {
            if (msgContent instanceof IRoomStateCallback) {
                cb = (IRoomStateCallback) msgContent;
            } else {
                cb = callbacks.get(msgContent.getClass());
            }
        }
        // Falls back to the default both when the content is null and when its class has no entry.
        return cb == null ? defaultCallback : cb;
    }

    public static double probabilityOfSend2(MessageContent msgContent, int sendingSize) {
        return msgContent == null ? 0.0 : getCallback(msgContent).probabilityOfSend(sendingSize);
    }

    public static double probabilityOfShow2(MessageContent msgContent, int queueSize) {
        return msgContent == null ? 0.0 : getCallback(msgContent).probabilityOfShow(queueSize);
    }
}
