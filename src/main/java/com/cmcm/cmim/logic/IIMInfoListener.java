/*
 * Declares the callback that reports each step of the IM connection and its requests, as one event
 * with a result code, round-trip time, host and the packets involved.
 */
package com.cmcm.cmim.logic;

/**
 * Told of each step of the IM connection and its requests (for logs and reports).
 */
public interface IIMInfoListener {

    /**
     * Most steps form a triple: the start event, then _SUCC or _FAIL. CONNECT_BREAK, NOT_SUPPORT,
     * RECV_MSG and the two _NOTIFY events have no outcome pair.
     */
    enum Info {
        CONNECT, CONNECT_SUCC, CONNECT_FAIL, CONNECT_BREAK,
        AUTH, AUTH_SUCC, AUTH_FAIL,
        NOT_SUPPORT,
        HEART_BEAT, HEART_BEAT_SUCC, HEART_BEAT_FAIL,
        JOIN_CHATROOM, JOIN_CHATROOM_SUCC, JOIN_CHATROOM_FAIL,
        LEAVE_CHATROOM, LEAVE_CHATROOM_SUCC, LEAVE_CHATROOM_FAIL,
        SEND_MSG, SEND_MSG_SUCC, SEND_MSG_FAIL,
        RECV_MSG,
        ROOM_NOTIFY, ROOM_REQ, ROOM_REQ_SUCC, ROOM_REQ_FAIL,
        PRIVATE_NOTIFY, PRIVATE_REQ, PRIVATE_REQ_SUCC, PRIVATE_REQ_FAIL,
        PRIVATE_REQ_END, PRIVATE_REQ_END_SUCC, PRIVATE_REQ_END_FAIL,
        PRIVATE_PULL, PRIVATE_PULL_SUCC, PRIVATE_PULL_FAIL
    }

    void onInfo(Info info, long code, long rtt, String host, String serviceCode, Object packet, Object reqPacket, Object arg);
}
