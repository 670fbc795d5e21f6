/*
 * Builds a gzip-compressed JSON POST to the action endpoint, ready to be handed to HttpManager.
 * The constructor compresses the body, then sets the headers, method, stream response type and
 * listener. The message is its own listener and every callback is empty, so the response and any
 * error are ignored.
 */
package com.cm.specifictracer;

import android.text.TextUtils;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

public class TracerActionMessage extends HttpMsg implements HttpMsg.HttpMsgListener {
    public TracerActionMessage(String eventJson) {
        // An empty input or a compression error gives null, which is passed on to setReqBinaryData
        // unchanged.
        byte[] gzip = gzip(eventJson);
        this.getHeaders().put("Content-Encoding", "gzip");
        this.getHeaders().put("Content-Type", "application/json");
        this.setUrl(TracerConstant.actionUrl);
        this.setMethod(HttpMsg.Method.POST);
        this.setType(HttpMsg.ResponseType.STREAM);
        this.setReqBinaryData(gzip);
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

    private static byte[] gzip(String eventJson) {
        if (!TextUtils.isEmpty(eventJson)) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                gzipStream.write(eventJson.getBytes());
                // Closing the gzip stream before toByteArray writes the final block and trailer;
                // reading the bytes first would give a truncated stream.
                gzipStream.close();
                byte[] compressed = byteStream.toByteArray();
                byteStream.flush();
                byteStream.close();
                return compressed;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
