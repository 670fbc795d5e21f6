// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): reads a byte range of an http(s) resource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements DataSource {
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream input;
    private Uri uri;

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DataSource> listener, int connectTimeoutMillis,
                                 int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // allowCrossProtocolRedirects is ignored; ExoPlayer follows redirects itself, crossing
        // between http and https only when that flag is set.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", userAgent);
        if (dataSpec.absoluteStreamPosition != 0 || dataSpec.length != -1) {
            String range = "bytes=" + dataSpec.absoluteStreamPosition + "-";
            if (dataSpec.length != -1) {
                range += dataSpec.absoluteStreamPosition + dataSpec.length - 1;
            }
            connection.setRequestProperty("Range", range);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            close();
            // A plain IOException here, where ExoPlayer throws InvalidResponseCodeException
            // carrying the code.
            throw new IOException("Response code: " + code);
        }
        // A 200 answer that ignores Range is read from byte 0 here; ExoPlayer skips to the
        // requested position.
        input = connection.getInputStream();
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        long length = connection.getContentLengthLong();
        return dataSpec.length != -1 ? dataSpec.length : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = input.read(buffer, offset, readLength);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (input != null) {
                input.close();
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        } finally {
            input = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
