/*
 * Sends user feedback as a multipart/form-data POST. submit copies a FeedbackInfo into a
 * FeedbackRequest and queues it on HttpManager; the request builds its whole body once in its
 * constructor and turns the JSON reply code into a result. The body holds a fixed list of text
 * parts, then an optional log file part, then the closing boundary. getInstance gives a lazy
 * singleton, but submit is static and does not use it.
 */
package com.cmcm.user;

import com.cm.common.http.HttpManager;
import com.cm.common.http.HttpMsg;
import com.cmcm.debug.FormFile;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.money.util.Base64;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackManager {
    private FeedbackManager() {
    }

    /**
     * Double-checked locking; the volatile field makes the instance created inside the lock
     * visible to threads that skip it.
     */
    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns right after queueing; the outcome arrives through the callback once the reply is
     * parsed.
     */
    public static void submit(FeedbackInfo info, AsyncActionCallback callback) {
        FeedbackManager.FeedbackRequest request = new FeedbackManager.FeedbackRequest(info, callback);
        HttpManager httpManager = HttpManager.getInstance();
        httpManager.add(request);
    }

    private static volatile FeedbackManager instance;

    static final class FeedbackRequest extends SessionManager.BaseSessionHttpMsg2 {
        private FeedbackInfo info = null;

        /**
         * Fields are copied into a new FeedbackInfo so later changes to source fields do not alter
         * the body, though logFile is the same object, not a copy.
         */
        FeedbackRequest(FeedbackInfo source, AsyncActionCallback callback) {
            super(false);
            this.info = new FeedbackInfo();
            this.info.version = source.version;
            this.info.channel = source.channel;
            this.info.contact = source.contact;
            this.info.content = source.content;
            this.info.model = source.model;
            this.info.type = source.type;
            this.info.sysLang = source.sysLang;
            this.info.sysVersion = source.sysVersion;
            this.info.uuid = source.uuid;
            this.info.haveLog = source.haveLog;
            this.info.logFile = source.logFile;
            this.setCallback(callback);
            // Order matters: the boundary must be set before buildBody, which puts it in every
            // part, and the body is fixed here, so later changes to info have no effect.
            this.build();
            this.setMethod(HttpMsg.Method.POST);
            // The boundary is "----" plus the Base64 of the current time in milliseconds, so it
            // changes on each request.
            this.boundary = "----" + Base64.encode(("" + System.currentTimeMillis()).getBytes());
            this.enableMultipartMode(this.boundary);
            this.addSessionHeader();
            this.setReqBinaryData(this.buildBody());
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.FEEDBACK_URL;
        }

        /**
         * Reply code 0 stores 0 as the result and returns 1; any other code or invalid JSON
         * returns 2.
         */
        @Override
        public final int onRawResultContent(String content) {
            int result = 2;

            try {
                JSONObject json = new JSONObject(content);
                result = json.optInt("code");
                if (result == 0) {
                    this.setResultObject(result);
                    result = 1;
                } else {
                    result = 2;
                }
            } catch (JSONException e) {
                result = 2;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        /**
         * Builds one text part. Example: boundary B, name type, value x gives --B, CRLF,
         * Content-Disposition: form-data; name="type", CRLF, a blank line, x, CRLF. A null value
         * is appended as the text null.
         */
        private static String formPart(String boundary, String name, String value) {
            StringBuilder part = new StringBuilder();
            part.append("--").append(boundary).append("\r\n");
            part.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
            part.append("\r\n");
            part.append(value);
            part.append("\r\n");
            return part.toString();
        }

        private String boundary;

        @Override
        public final String getPostTextParam() {
            return null;
        }

        private byte[] buildBody() {
            byte[] fileBody = null;
            // Closing delimiter, with a leading CRLF before the final --boundary--.
            String endBoundary = "\r\n--" + this.boundary + "--\r\n";
            StringBuilder builder = new StringBuilder();
            builder.append(formPart(this.boundary, "app_id", "28"));
            builder.append(formPart(this.boundary, "chanel", String.valueOf(this.info.channel)));
            builder.append(formPart(this.boundary, "type", this.info.type));
            builder.append(formPart(this.boundary, "model", this.info.model));
            builder.append(formPart(this.boundary, "sysversion", this.info.sysVersion));
            builder.append(formPart(this.boundary, "uuid", this.info.uuid));
            builder.append(formPart(this.boundary, "syslang", this.info.sysLang));
            builder.append(formPart(this.boundary, "content", this.info.content));
            builder.append(formPart(this.boundary, "version", this.info.version));
            builder.append(formPart(this.boundary, "contact", this.info.contact));
            boolean hasFile = false;
            builder.append(formPart(this.boundary, "havelog", this.info.haveLog ? "yes" : ""));

            try {
                byte[] body;
                // A file part is added only when haveLog is set and a file exists; a null logFile
                // throws here and lands in the catch below.
                if (this.info.haveLog && this.info.logFile.file != null) {
                    builder.append("--" + this.boundary + "\r\n");
                    builder.append("Content-Disposition: form-data; name=\"" + this.info.logFile.fileName + "\"; filename=\"" + this.info.logFile.file.getName() + "\"\r\n");
                    builder.append("Content-Type: application/octet-stream");
                    builder.append("\r\n");
                    builder.append("\r\n");
                    // Text headers are encoded with the platform default charset, then the raw
                    // file bytes and a CRLF are copied after them.
                    byte[] headerBytes = builder.toString().getBytes();
                    byte[] fileBytes = this.info.logFile.readBytes();
                    byte[] lineEnd = "\r\n".getBytes();
                    body = new byte[headerBytes.length + fileBytes.length + lineEnd.length];
                    System.arraycopy(headerBytes, 0, body, 0, headerBytes.length);
                    System.arraycopy(fileBytes, 0, body, headerBytes.length, fileBytes.length);
                    System.arraycopy(lineEnd, 0, body, headerBytes.length + fileBytes.length, lineEnd.length);
                    fileBody = body;
                    hasFile = true;
                }

                // With a file the end boundary is appended as bytes; without one it is appended to
                // the text and the whole body encoded once.
                if (hasFile) {
                    body = new byte[fileBody.length + endBoundary.getBytes().length];
                    System.arraycopy(fileBody, 0, body, 0, fileBody.length);
                    System.arraycopy(endBoundary.getBytes(), 0, body, fileBody.length, endBoundary.getBytes().length);
                    return body;
                } else {
                    builder.append(endBoundary);
                    return builder.toString().getBytes();
                }
            } catch (Exception e) {
                builder.append(endBoundary);
                byte[] textBody = builder.toString().getBytes();
                e.printStackTrace();
                return textBody;
            }
        }
    }

    /**
     * Plain input holder; channel is sent as its decimal text and haveLog controls both the
     * havelog part and whether logFile is read.
     */
    public static class FeedbackInfo {
        public int channel;
        public String type;
        public String model;
        public String sysVersion;
        public String uuid;
        public String version;
        public String contact;
        public String sysLang;
        public String content;
        public boolean haveLog;
        public FormFile logFile;
    }
}
