/*
 * Posts each KHttpData body as application/octet-stream, naming its table in a header. post queues
 * the work on one worker thread, so posts run one after another in call order, then reports the
 * result to the callback on that thread; postNow does the same post on the caller's thread.
 */
package com.cm.kinfoc;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts encoded reports to the report server, one at a time on its own thread, and tells the
 * callback whether the server took each (HTTP 200).
 */
public class KHttpPoster {

    public interface PostCallback {
        void onPosted(KHttpData data, boolean ok);
    }

    /**
     * Connecting and reading each wait at most 15 s; a timeout throws and so counts as a failure.
     */
    private static final int TIMEOUT_MS = 15000;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void post(final KHttpData data, final String url, final PostCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = postNow(data, url);
                if (callback != null) {
                    callback.onPosted(data, ok);
                }
            }
        });
    }

    /** Posts on the calling thread. */
    static boolean postNow(KHttpData data, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            if (data.tableName != null) {
                conn.setRequestProperty("X-Infoc-Table", data.tableName);
            }
            OutputStream out = conn.getOutputStream();
            out.write(data.data);
            out.close();
            // Only status 200 counts as taken; any other code, including other 2xx, returns false.
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a timeout, becomes a false result instead
            // of propagating.
            return false;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
