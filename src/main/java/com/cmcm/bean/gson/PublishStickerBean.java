/*
 * A publish response with a status, a message and a StickerData payload.
 */
package com.cmcm.bean.gson;

public class PublishStickerBean {
    public int status;
    public String message;
    public StickerData data;
}
