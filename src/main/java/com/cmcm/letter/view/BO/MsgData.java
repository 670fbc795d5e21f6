/*
 * Keeps conversation entries both in a list, for order and index access, and in a map keyed by
 * buildKey, for lookup by type and id. Each instance method is synchronized on the MsgData object,
 * so adds and removes update both structures together.
 */
package com.cmcm.letter.view.BO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgData {
    public List<MsgBO> msgList = null;
    public Map<String, MsgBO> msgMap = null;

    public MsgData() {
        msgList = new ArrayList<>();
        msgMap = new HashMap<>();
    }

    public final synchronized void addMsg(final MsgBO msg) {

        // Ignores null, an entry already in the list (MsgBO keeps Object equality, so this means
        // the same instance), and any entry whose key is already mapped, so the first entry for a
        // key wins. The key is taken from userInfo at add time; changing userType or userId later
        // leaves the entry under its old key.
        if (msg != null
                && !msgList.contains(msg)
                && !msgMap.containsKey(buildKey(msg.userInfo.userType, msg.userInfo.userId))) {
            msgList.add(msg);
            msgMap.put(buildKey(msg.userInfo.userType, msg.userInfo.userId), msg);
        }
    }

    public final synchronized void removeMsgAt(final int index) {

        // Out-of-range indexes throw IllegalArgumentException rather than
        // IndexOutOfBoundsException.
        if (index < 0 || index > msgList.size() - 1) {
            throw new IllegalArgumentException("out of bound");
        }

        // Removes only when the entry's current key is still in the map, so an entry whose id or
        // type changed after adding stays in the list.
        if (msgMap.containsKey(buildKey(msgList.get(index).userInfo.userType, msgList.get(index).userInfo.userId))) {
            msgMap.remove(buildKey(msgList.get(index).userInfo.userType, msgList.get(index).userInfo.userId));
            msgList.remove(index);
        }
    }

    public final synchronized void removeMsg(MsgBO msg) {
        // Both the list and the map must hold the entry; otherwise neither is touched.
        if (msgList.contains(msg)
                && msgMap.containsKey(buildKey(msg.userInfo.userType, msg.userInfo.userId))) {
            msgList.remove(msg);
            msgMap.remove(buildKey(msg.userInfo.userType, msg.userInfo.userId));
        }
    }

    public final synchronized boolean hasMsg(final int userType, final String userId) {
        return msgMap.containsKey(buildKey(userType, userId));
    }

    public final synchronized MsgBO getMsg(final int userType, final String userId) {
        return msgMap.get(buildKey(userType, userId));
    }

    public final synchronized MsgBO getMsgAt(final int index) {
        if (index < 0 || index > msgList.size() - 1) {
            throw new IllegalArgumentException("out of bound");
        }
        return msgList.get(index);
    }

    public final synchronized int size() {
        return msgList.size();
    }

    public final synchronized void clearMsgs() {
        msgList.clear();
        msgMap.clear();
    }

    /**
     * For example, type 4 with id "123" gives "4_123", and a null id gives "4_null".
     */
    public static String buildKey(int userType, String userId) {
        return userType + "_" + userId;
    }

    /**
     * Reorders only the list using MsgBO.compareTo; map lookups are unaffected.
     */
    public final synchronized void sortMsgs() {
        Collections.sort(msgList);
    }

    public static boolean isGroupMsg(MsgBO msgBO) {
        return msgBO.userInfo.userType == 4;
    }

    /**
     * Type 4 marks a group and type 1 a single chat; any other type, such as the entry types -2
     * and -4, matches neither helper.
     */
    public static boolean isSingleMsg(MsgBO msgBO) {
        return msgBO.userInfo.userType == 1;
    }
}
