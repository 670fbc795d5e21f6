package com.cmcm.cmlive.activity;

/**
 * Why a video stopped: whether it was a live stream, the error code and the stop status.
 */
public class VideoEndInfo {
    public boolean isLive;
    public int errorCode;
    public int stopStatus;

    public VideoEndInfo(boolean isLive, int errorCode, int stopStatus) {
        this.isLive = isLive;
        this.errorCode = errorCode;
        this.stopStatus = stopStatus;
    }
}
