package com.cm.common.http;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One request for HttpManager: where it goes, how, what it sends, and the listener that hears
 * how it went (on a worker thread). Higher priority runs first; a failed request is tried again
 * up to getRetry() more times.
 */
public class HttpMsg {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    /** How the answer is handed to the listener: as text, as bytes, or as the open stream. */
    public enum ResponseType {
        TEXT, BINARY, STREAM
    }

    /**
     * What a request tells its listener, in this order: onStart, onConnected, onReadContent, one
     * onResponse (or onHttpError/onError), onFinish.
     */
    public interface HttpMsgListener {
        void onStart();

        default void onConnected() {
        }

        default void onReadContent() {
        }

        void onCancel();

        /** After the request and its retries are over, whatever the outcome. */
        default void onFinish() {
        }

        void onResponse(int code, HashMap<String, String> headers, int length, String content);

        void onResponse(int code, HashMap<String, String> headers, int length, byte[] content);

        /** The stream is closed when this returns, so read it here. */
        void onResponse(int code, HashMap<String, String> headers, int length, InputStream content);

        void onError(Exception e);

        void onHttpError(HttpException e);
    }

    /** A listener that ignores every callback it does not override. */
    public abstract static class AbstractHttpMsgListener implements HttpMsgListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onReadContent() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onResponse(int code, HashMap<String, String> headers, int length, String content) {
        }

        @Override
        public void onResponse(int code, HashMap<String, String> headers, int length, byte[] content) {
        }

        @Override
        public void onResponse(int code, HashMap<String, String> headers, int length, InputStream content) {
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onHttpError(HttpException e) {
        }
    }

    public static final int DEFAULT_TIMEOUT = 15000;

    private int id;
    private String url;
    private String redirectUrl;
    private Method method = Method.GET;
    private ResponseType type = ResponseType.TEXT;
    private final Map<String, String> headers = new HashMap<>();
    private String reqTextData;
    private byte[] reqBinaryData;
    private boolean multipartMode;
    private int priority;
    private int retry;
    private int timeout = DEFAULT_TIMEOUT;
    private volatile boolean canceled;
    private HttpMsgListener listener;

    public HttpMsg() {
    }

    public HttpMsg(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public ResponseType getType() {
        return type;
    }

    public void setType(ResponseType type) {
        this.type = type;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public String getReqTextData() {
        return reqTextData;
    }

    public void setReqTextData(String reqTextData) {
        this.reqTextData = reqTextData;
    }

    public byte[] getReqBinaryData() {
        return reqBinaryData;
    }

    public void setReqBinaryData(byte[] reqBinaryData) {
        this.reqBinaryData = reqBinaryData;
    }

    /** In multipart mode the binary body is sent even when there is text. */
    public boolean isMultipartMode() {
        return multipartMode;
    }

    public void setMultipartMode(boolean multipartMode) {
        this.multipartMode = multipartMode;
    }

    /** Sends the binary body as multipart/form-data with this boundary. */
    public void enableMultipartMode(String boundary) {
        this.multipartMode = true;
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public HttpMsgListener getListener() {
        return listener;
    }

    public void setListener(HttpMsgListener listener) {
        this.listener = listener;
    }
}
