/*
 * Builds an uncompressed JSON POST of an event batch to the event endpoint for HttpManager. It is
 * its own listener and every callback is empty, so responses and errors are ignored.
 */
package com.cm.specifictracer;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpMsg;

import java.io.InputStream;
import java.util.HashMap;

public class TracerReportMessage extends HttpMsg implements HttpMsg.HttpMsgListener {
    public TracerReportMessage(String reportEventJson) {
        this.getHeaders().put("Content-Type", "application/json");
        this.setUrl(TracerConstant.eventUrl);
        this.setMethod(HttpMsg.Method.POST);
        // If setting the body throws, the error is printed and the message is still built with its
        // listener set.
        try {
            this.setReqTextData(reportEventJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setListener(this);
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onResponse(int code, HashMap<String, String> headers, int length, String body) {
    }

    @Override
    public final void onResponse(int code, HashMap<String, String> headers, int length, byte[] body) {
    }

    @Override
    public final void onResponse(int code, HashMap<String, String> headers, int length, InputStream body) {
    }

    @Override
    public final void onError(Exception e) {
    }

    @Override
    public final void onHttpError(HttpException e) {
    }

    public final void onTimeout() {
    }
}
