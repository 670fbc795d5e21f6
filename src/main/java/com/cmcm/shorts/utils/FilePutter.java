/*
 * Streams an InputStream to a URL with an HTTP PUT on BackgroundThreadPool. upload returns at
 * once, and the callback runs on the pool's thread. When the work ends, successful or not, the
 * finally block closes the input stream and disconnects the connection.
 */
package com.cmcm.shorts.utils;

import com.cm.common.run.BackgroundThreadPool;
import com.cmcm.user.account.AsyncActionCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a stream to a pre-signed URL with an HTTP PUT, off the calling thread. The callback gets
 * 1 when the server answered 2xx, 2 otherwise (the HTTP code, or the exception, as the object).
 */
public class FilePutter {

    /**
     * Used for both connecting and reading, so a stalled server ends in the failure callback.
     */
    private static final int TIMEOUT_MS = 30000;

    private FilePutter() {
    }

    public static void upload(final InputStream data, final String url, final String contentType, final AsyncActionCallback callback) {
        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    OutputStream out = conn.getOutputStream();
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = data.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    // Closing the output ends the request body; getResponseCode then waits for the
                    // server's status.
                    out.close();
                    int code = conn.getResponseCode();
                    if (callback != null) {
                        // Any 2xx code maps to 1: 204 / 100 is 2, so 1. A 403 gives 3, so 2, with
                        // the code passed as the object.
                        callback.onResult(code / 100 == 2 ? 1 : 2, code);
                    }
                } catch (Exception e) {
                    // Bad URLs, timeouts and I/O failures all end here as result 2, with the
                    // exception as the object.
                    if (callback != null) {
                        callback.onResult(2, e);
                    }
                } finally {
                    try {
                        // Errors on close are ignored so that the disconnect still runs.
                        data.close();
                    } catch (Exception e) {
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
