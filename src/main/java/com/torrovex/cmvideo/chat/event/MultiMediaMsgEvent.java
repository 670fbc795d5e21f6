package com.torrovex.cmvideo.chat.event;

public class MultiMediaMsgEvent {
    public String thumbnailUrl;
    public String url;

    /**
     * Both URLs start null and must be assigned after construction.
     */
    public MultiMediaMsgEvent() {
    }
}
