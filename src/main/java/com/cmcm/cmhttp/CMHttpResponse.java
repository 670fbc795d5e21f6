package com.cmcm.cmhttp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The answer to one CMHttpRequest: the HTTP status, the body as it is read, and on failure the
 * client's error code and message. release() drops the body once the listener has run.
 */
public class CMHttpResponse {

    public int statusCode;
    public String statusMessage;
    public int contentLength = -1;
    public int bytesRead;
    public long finishedAt;
    /** The client's error code (negative) when the request failed, else 0. */
    public int errorCode;
    public String errorMessage;

    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    /** Where the connection writes the body; null after release(). */
    public OutputStream getOutputStream() {
        return body;
    }

    /** The body as UTF-8 text; null after release(). */
    public String getBody() {
        return body == null ? null : new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    public void release() {
        body = null;
    }
}
