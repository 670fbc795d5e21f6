/*
 * Passes the given count straight to the BaseEvent constructor and adds nothing else.
 */
package com.torrovex.cmvideo.chat.event;

/**
 * 连燃事件
 */
public class ConnectEvent extends BaseEvent {
    public ConnectEvent(int count) {
        super(count);
    }
}
