package com.cmcm.cmim;

import java.nio.charset.Charset;

/**
 * One IM message: its channel type (20 chatroom, 10 private, 11 group), sender (tag), receiver
 * (address), object name, body, header (the encoded content) and extra bytes (an embedded file).
 * status tells the content: 0 plain, 1 image, 2 voice with its file embedded in extra, 3 content
 * whose local paths were dropped; the sender sends it as the message's ack code (0..3), which is
 * what isSuccess/isPending/isFailed/isCancelled test.
 */
public class CMIMMsg {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public int type;
    public int ackType;
    public int status;
    public String tag;
    public String address;
    public String objectName;
    public byte[] header;
    public byte[] body;
    public byte[] extra;
    public String pushText;
    public String pushContent;

    public final void setBody(String text) {
        body = text == null ? null : text.getBytes(UTF8);
    }

    public final String getBodyText() {
        return body == null ? null : new String(body, UTF8);
    }

    public final boolean isSuccess() {
        return status == 0;
    }

    public final boolean isPending() {
        return status == 1;
    }

    public final boolean isFailed() {
        return status == 2;
    }

    public final boolean isCancelled() {
        return status == 3;
    }

    /** A chatroom message (type 20): the content goes in the header, the object name in the body. */
    public static CMIMMsg createPlain(String to, String objectName, String content) {
        CMIMMsg msg = new CMIMMsg();
        msg.type = 20;
        msg.address = to;
        msg.objectName = objectName;
        msg.setBody(objectName);
        msg.header = content == null ? null : content.getBytes(UTF8);
        return msg;
    }

    /** A private message (type 10) with its ack code, content, push texts and embedded file. */
    public static CMIMMsg createWithType10(int ack, String to, String objectName, String content,
            String pushText, String pushContent, byte[] media) {
        return create(10, ack, to, objectName, content, pushText, pushContent, media);
    }

    /** A group message (type 11), as createWithType10. */
    public static CMIMMsg createWithType11(int ack, String to, String objectName, String content,
            String pushText, String pushContent, byte[] media) {
        return create(11, ack, to, objectName, content, pushText, pushContent, media);
    }

    private static CMIMMsg create(int type, int ack, String to, String objectName, String content,
            String pushText, String pushContent, byte[] media) {
        CMIMMsg msg = createPlain(to, objectName, content);
        msg.type = type;
        msg.ackType = ack;
        msg.status = ack;
        msg.pushText = pushText;
        msg.pushContent = pushContent;
        msg.extra = media;
        return msg;
    }
}
