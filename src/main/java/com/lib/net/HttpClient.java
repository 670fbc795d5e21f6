/*
 * Streams an HTTP response body into a file, resuming from the file's current length with a Range
 * header, and reports progress and polls cancellation through a Callback between chunks. download
 * sets timeouts and headers, checks the status, then appends or overwrites, copies 8 KB chunks,
 * and in its finally block closes both streams and disconnects. The other static helpers support
 * it and outside callers. No state is shared between calls.
 */
package com.lib.net;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Plain HTTP downloads for Downloader: the body goes to a file, resumed with a Range request when
 * part of it is already there, with progress and cancel checks through the Callback.
 */
public class HttpClient {

    /**
     * Applied both to connecting and to each read of the body.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface Callback {
        boolean isCancelled();

        void onProgress(long received, long total);
    }

    private HttpClient() {
    }

    /** Throws CancellationException when the callback says it is cancelled. */
    public static void checkCancelled(Callback callback) {
        if (callback != null && callback.isCancelled()) {
            throw new CancellationException();
        }
    }

    public static void download(File dst, String url, Map<String, String> headers, Callback callback) throws IOException {
        // These are the bytes already on disk; any nonzero count asks for the rest, e.g. 1000
        // bytes present sends Range bytes=1000-.
        long have = dst.exists() ? dst.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // Only a 206 means the server honoured the range; on a 200 the count restarts at 0 and
            // the file is overwritten, not appended to.
            boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
            long received = resumed ? have : 0;
            long length = conn.getContentLengthLong();
            // With 1000 bytes present and a 206 carrying 500 bytes, total is 1500; an unknown
            // length gives -1, which is passed on to onProgress as is.
            long total = length < 0 ? -1 : received + length;
            in = conn.getInputStream();
            out = new FileOutputStream(dst, resumed);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked after each read and before the write, so on cancel that chunk is
                // dropped, and the finally block still closes everything.
                checkCancelled(callback);
                out.write(buf, 0, n);
                received += n;
                if (callback != null) {
                    callback.onProgress(received, total);
                }
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            conn.disconnect();
        }
    }

    /** The values of a header, its name matched without case; null when absent. */
    public static List<String> getHeaderValues(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // Null keys are skipped, since header maps from HttpURLConnection can carry one for
            // the status line.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Only an IOException from close is swallowed; any other exception still propagates.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
