package com.cmcm.cmlive.activity.event;

import com.cmcm.cmlive.activity.VideoDataInfo;

/**
 * Asks the page on screen to open its share dialog. action 1 shares an image (imageUrl), 2 a
 * replay and 3 a short video (videoInfo); types narrows the share targets offered.
 */
public class ShareEvent {
    public int action;
    public String imageUrl;
    public VideoDataInfo videoInfo;
    public int types;

    public int getAction() {
        return action;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public VideoDataInfo getVideoInfo() {
        return videoInfo;
    }

    public int getTypes() {
        return types;
    }
}
