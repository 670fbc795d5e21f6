package com.torrovex.cmvideo.chat.event;

public class MultiMediaMsgEvent {
    public String thumbnailUrl;
    public String url;
    // the video (chat room) the media is sent in
    public String videoId;

    /**
     * Both URLs start null and must be assigned after construction.
     */
    public MultiMediaMsgEvent() {
    }
}
