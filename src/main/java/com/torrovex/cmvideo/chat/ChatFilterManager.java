/*
 * Keeps an integer state for each chatroom and uses it to decide at random whether an outgoing
 * chat message is sent. States live in a map guarded by roomLock. A room with no stored state, or
 * a state of zero or below, always sends. A positive state draws against the probability that
 * RoomStateHelper returns for that message.
 */
package com.torrovex.cmvideo.chat;

import android.text.TextUtils;

import com.torrovex.cmvideo.chat.msgcontent.RoomStateHelper;

import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ChatFilterManager {
    private static final Object instanceLock = new Object();
    private static ChatFilterManager instance;

    private final Object roomLock = new Object();
    private Map<String, Integer> roomStates = new HashMap<>();


    /**
     * Creates the single instance lazily; taking the lock on every call stops two threads from
     * each building their own instance.
     */
    public static ChatFilterManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ChatFilterManager();
            }
            return instance;
        }
    }

    public final void setRoomState(String chatroomId, int chatroomState) {
        if (chatroomId == null) return;
        synchronized (roomLock) {
            roomStates.put(chatroomId, chatroomState);
            new StringBuilder("setChatroomState: ").append(chatroomState).append(", chatroom:")
                    .append(chatroomId);
        }
    }

    /**
     * An unknown or null chatroomId gives 0, so such rooms are treated as unfiltered.
     */
    public final int getRoomState(String chatroomId) {
        synchronized (roomLock) {
            Integer s = roomStates.get(chatroomId);
            return s != null ? s : 0;
        }
    }

    /**
     * A null message or empty id gives false; otherwise nextDouble, in [0,1), is compared with
     * prop, so prop 0.3 sends about 30% of the time, prop 1 or more always, and 0 or less never.
     */
    public final boolean shouldSendMessage(String chatroomId, MessageContent message) {
        boolean result;
        if (message != null && !TextUtils.isEmpty(chatroomId)) {
            int chatroomState = getRoomState(chatroomId);

            if (chatroomState <= 0) {
                return true;
            }

            double prop = RoomStateHelper.probabilityOfSend2(message, chatroomState);
            result = new Random().nextDouble() < prop;

            new StringBuilder("shouldSendMessage returns ").append(result).append(", chatroom:")
                    .append(chatroomId);
        } else {
            result = false;
        }
        return result;
    }

}
