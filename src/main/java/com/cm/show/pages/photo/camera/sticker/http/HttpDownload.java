/*
 * Downloads one URL into a local file through URLConnection, reporting to a DownloadObserver and
 * yielding integer result codes in which 1000 means success. download resets the per-request
 * fields, opens the output file, wraps it in a ChunkWriter and calls downloadTo. downloadTo
 * connects, rejects HTTP status 400 and above, then passes reads of up to 8 KB through writeChunk.
 * writeChunk writes each chunk and then checks the inherited cancelled flag, so cancel() from
 * another thread ends the loop after the current chunk. contentLength, resultMessage and
 * downloadedSize are instance state that each call overwrites.
 */
package com.cm.show.pages.photo.camera.sticker.http;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * 注意：非线程安全
 */
public final class HttpDownload extends Download {

    /** log tag */
    private static final String TAG = "HttpDownload";

    /** 连接超时 */
    private int connectTimeout = 55 * 1000;

    /** 读取超时 */
    private int readTimeout = 55 * 1000;

    /** 本次下载服务器端返回的总大小 */
    public int contentLength;

    /** 网络请求响应码，仅一次请求可用 */
    private int resultCode;

    /** 首次接到服务器返回响应所耗的时间，以毫秒为单位，仅一次请求可用 */
    private long elapsedMillis;

    /** 未知 */
    private byte flag = 0;

    /**
     * 用这个就会打开一个inputstream,最后在finally中再关闭
     */
    private int downloadTo(String urlPara, final ChunkWriter writer) {
        URLConnection connection = null;
        InputStream is = null;

        try {

            URLEncoder.encode(urlPara, "UTF-8");

            URL u = new URL(urlPara);

            connection = u.openConnection();

            // Connect and read timeouts are both 55 seconds.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.connect();

            // Only HTTP connections get the status check and a contentLength; other connection
            // types stream directly and leave contentLength as it was.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;


                final long timeBeforeRequest = SystemClock.uptimeMillis();// 请求前时间
                final int httpCode = httpConnection.getResponseCode();// 获取响应码
                // elapsedMillis covers only the wait for the response code, since connect() has
                // already run.
                elapsedMillis = SystemClock.uptimeMillis() - timeBeforeRequest;// 请求耗时

                // HTTP status is folded into the code, e.g. 404 returns 2404.
                if (httpCode >= 400) {
                    resultMessage = "HttpResponseCode(" + httpCode + ")";
                    return 2000 + httpCode;
                }

                // getContentLength returns -1 when the server sends no length.
                this.contentLength = httpConnection.getContentLength();
            }

            is = connection.getInputStream();
            final byte[] buffer = new byte[8 * 1024];
            // The loop ends when read returns -1 at end of stream, or 0.
            for (int len; ((len = is.read(buffer)) > 0);) {
                final int code = writer.writeChunk(buffer, len);
                // Writer failures (1006 write error, 1002 cancelled) return straight away without
                // a progress callback.
                if (code != 1000) {
                    return code;
                }
                // Reports the size before this chunk is added: a first chunk of 8192 bytes reports
                // 0 and then raises downloadedSize to 8192.
                observer.onStateChanged(
                        2,
                        code,
                        downloadedSize,
                        null);
                this.downloadedSize += len;
            }

        } catch (final UnknownHostException e) {
            resultMessage = "UnknownHostException[" + e.getMessage() + "]";

            return 1011;
        } catch (final SocketTimeoutException e) {
            resultMessage = "SocketTimeoutException[" + e.getMessage() + "]";

            return 1019;
        } catch (final IOException e) {
            resultMessage = "IOException[" + e.getMessage() + "]";

            return 1020;
        } catch (Exception e) {
            resultMessage = "NetworkException[" + e.getMessage() + "]";

            return 1010;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final IOException e) {

            }

            // The finally block runs on every return above, so early returns still close the
            // stream and disconnect.
            if (connection != null && connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        return 1000;
    }

    final class ChunkWriter {

        FileOutputStream output;

        public ChunkWriter(FileOutputStream output) {
            super();
            this.output = output;
        }

        /**
         * The chunk is written before the cancel check, so the chunk that sees cancellation is
         * already in the file.
         */
        public final int writeChunk(byte datatemp[], int len) {
            try {
                output.write(datatemp, 0, len);
            } catch (IOException e) {
                return 1006;
            }

            if (isCancelled()) {
                return 1002;
            }

            return 1000;
        }

    }

    public static final class Source {

    }

    /**
     * @return 服务器端返回的总大小
     */
    public final int getContentLength() {
        // Stays 0 until an HTTP response is read, and is -1 when the length is unknown.
        return contentLength;
    }

    /**
     * 下载 url 到 path，成功返回 true
     */
    public final boolean download(final String url,
            final String path, final DownloadObserver observer) {

        // Invalid arguments return false before any observer callback.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path) || observer == null) {
            return false;
        }

        @SuppressWarnings("unused")
        final long timeBeforeLookup = SystemClock.uptimeMillis();

        // 初始化当前实例
        resultCode = 0;
        // Per-request state is reset here, which is why one instance must not run two downloads at
        // once.
        resultMessage = null;
        elapsedMillis = 0;
        downloadedSize = 0;
        this.url = url;
        this.path = path;
        this.observer = observer;

        FileOutputStream os = null;

        try {
            // State 1 is sent before the output file is opened.
            observer.onStateChanged(1, 1000, 0, null);
            // Creates or truncates the file; if it cannot be opened, the result is 1018.
            os = new FileOutputStream(path);
            final ChunkWriter writer = new ChunkWriter(os);
            resultCode = this.downloadTo(url, writer);
            writer.output = null;

            // On success the observer gets state 3 with a null message, and the finally block
            // closes the file before the method returns.
            if (1000 == resultCode) {
                resultMessage = "SUCCESS";
                observer.onStateChanged(3,
                        resultCode, downloadedSize, null);

                return true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resultCode = 1018;
            resultMessage = "FileNotFoundException[" + e.getMessage() + "]";

        } catch (Exception e) {
            e.printStackTrace();
            resultCode = 1017;
            resultMessage = "Exception[" + e.getMessage() + "]";

        } finally {
            @SuppressWarnings("unused")
            final long timeBeforeWrite = SystemClock.uptimeMillis();
            // The file is closed on every path, including success and exceptions.
            try {
                if (os != null) {
                    os.close();
                }

            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Failure path: state 3 carries the error code and resultMessage, e.g. 1020 with
        // "IOException[...]".
        observer.onStateChanged(3,
                resultCode, downloadedSize, resultMessage);

        return false;
    }

}
