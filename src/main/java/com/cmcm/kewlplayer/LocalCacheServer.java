/*
 * Proxies media URLs through a loopback HTTP server (NanoHTTPD) backed by an ExoPlayer disk cache.
 * The singleton is started with start(Context), which creates the cache on first use, and
 * getLocalUrl then turns a remote URL into a local one for a player. serve takes the path back as
 * the remote URL, applies any byte Range, and opens a CacheDataSource that serves cached bytes or
 * fetches them over HTTP; the data is streamed through CacheInputStream. Each URL keeps one
 * MyBandwidthMeter across requests, which reports to the static EstimateListener when its last
 * open transfer ends. downloadToFile copies a whole URL through the same cache into a file.
 */
package com.cmcm.kewlplayer;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.SlidingPercentile;
import com.google.android.exoplayer2.util.Util;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheServer extends NanoHTTPD {
    private String userAgent;
    public SimpleCache cache;
    /**
     * One meter per request path, shared by every request for it, so counts and samples add up
     * across range requests; stop clears the map.
     */
    private final ConcurrentHashMap<String, MyBandwidthMeter> meters;
    /**
     * Static, so a single listener, which may be null, receives the reports of every meter.
     */
    private static EstimateListener estimateListener;

    /**
     * Created on first use through InstanceHolder, whose static initialisation the JVM runs once.
     */
    public static LocalCacheServer getInstance() {
        return InstanceHolder.instance;
    }

    private LocalCacheServer() {
        // Listens on loopback only; port 0 lets the system pick a free port, which is read
        // afterwards with getListeningPort.
        super("127.0.0.1", 0);
        this.meters = new ConcurrentHashMap<String, MyBandwidthMeter>();
    }

    /**
     * Creates the cache only on the first call, limited to 0x10000000 bytes (256 MiB) with
     * least-recently-used eviction, then starts listening with daemon threads; a start failure is
     * swallowed. serve and downloadToFile rely on the cache made here.
     */
    public final synchronized void start(Context context) {
        if(this.cache == null) {
            String agent = Util.getUserAgent(context, context.getPackageName());
            File cacheDir = LocalCacheServer.getCachePath(context);
            this.userAgent = agent;
            this.cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(0x10000000));
        }
        try {
            this.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            new StringBuilder("start: ").append(this.getListeningPort());
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Clearing the meters makes a later start measure each URL afresh; the cache itself is kept.
     */
    @Override
    public final void stop() {
        super.stop();
        this.meters.clear();
    }

    public static void setEstimateListener(EstimateListener listener) {
        LocalCacheServer.estimateListener = listener;
    }

    public final String getLocalUrl(String url) {
        int port = this.getListeningPort();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("http://");
        urlBuilder.append("127.0.0.1");
        urlBuilder.append(":");
        urlBuilder.append(port);
        urlBuilder.append("/");
        urlBuilder.append(Uri.encode(url, "UTF-8"));
        return urlBuilder.toString();
    }

    @Override
    public final Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if(uri.startsWith("/")) {
            uri = uri.substring(1);
        }

        // range[0] is the first byte and range[1] one past the last, with -1 meaning open-ended.
        long[] range = new long[]{0L, -1L};
        Map<String, String> headers = session.getHeaders();
        String requestedRange = null;
        if(headers != null) {
            requestedRange = headers.get("range");
            if(requestedRange == null) {
                // Fall back to a case-insensitive lookup of the header name
                for(Map.Entry<String, String> header : headers.entrySet()) {
                    if("range".equalsIgnoreCase(header.getKey())) {
                        requestedRange = header.getValue();
                        break;
                    }
                }
            }
        }

        if(requestedRange != null) {
            try {
                String rangeLower = requestedRange.toLowerCase();
                if(rangeLower.startsWith("bytes=")) {
                    rangeLower = rangeLower.substring(6);
                }

                // Example: 'bytes=100-199' gives {100, 200}, a length of 100, while 'bytes=100-'
                // splits into one element and keeps the end at -1. Parsing stops at the first bad
                // number, and the defaults remain for whatever was not parsed.
                String[] split = rangeLower.split("-");
                if(split.length > 0) {
                    range[0] = Long.valueOf(split[0]).longValue();
                }

                if(split.length > 1) {
                    range[1] = Long.valueOf(split[1]).longValue() + 1L;
                }
            }
            catch(Exception ignored) {
            }
        }

        // putIfAbsent followed by get makes concurrent first requests for one URL share a single
        // meter.
        this.meters.putIfAbsent(uri, new MyBandwidthMeter());
        MyBandwidthMeter meter = this.meters.get(uri);
        try {
            String s = this.userAgent;
            // The meter hears only network transfers; connect and read timeouts are 15 s and 30 s,
            // and redirects between http and https are followed.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(s, meter, 15000, 30000, true);
            CacheDataSource dataSource = new CacheDataSourceFactory(this.cache, dataSourceFactory).createDataSource();
            CacheInputStream stream = new CacheInputStream();
            // An end not after the start, as with an open-ended range, gives length -1, which
            // means read to the end.
            long length = range[1] > range[0] ? range[1] - range[0] : -1L;
            DataSpec dataSpec = new DataSpec(Uri.parse(uri), range[0], length, null);
            stream.dataSource = dataSource;
            stream.uri = dataSpec.uri.toString();
            long time = System.currentTimeMillis();
            long openedLength;
            try {
                openedLength = stream.dataSource.open(dataSpec);
            } catch(IOException e) {
                // A failed open closes the stream's source and rethrows, so the outer catch
                // answers 503 with the error message.
                try {
                    stream.close();
                } catch(IOException ignored) {
                }
                throw e;
            }
            stream.position = dataSpec.absoluteStreamPosition;
            stream.openDurationMs = (System.currentTimeMillis() - time);
            new StringBuilder("open  ").append(uri).append(", hash=")
                    .append(stream.hashCode())
                    .append(": pos=").append(stream.position)
                    .append(", len=").append(openedLength)
                    .append(", open=").append(stream.openDurationMs);

            boolean partial = range[0] > 0 && openedLength > 0;
            Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, "video/mp4", stream, openedLength);
            if(partial) {
                response.addHeader("Content-Range", "bytes " + range[0] + "-" + (range[0] + openedLength - 1) + "/*");
            }
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
        catch(Exception e) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", e.getMessage());
        }
    }

    /**
     * Prefers external cache storage and falls back to internal storage when the external one is
     * unavailable.
     */
    public static File getCachePath(Context context) {
        File cacheRoot = context.getExternalCacheDir();
        if(cacheRoot == null) {
            cacheRoot = context.getCacheDir();
        }
        return new File(cacheRoot, "media-cache");
    }

    /**
     * Runs on the caller's thread, reading the URL from byte 0 through the cache in 8192-byte
     * chunks into out. The listener may be null; otherwise it gets onStart, then onProgress after
     * each non-empty chunk, then onComplete or onError. Any exception, including one thrown by
     * onStart, goes to onError, and the source and the file are closed in finally.
     */
    public final void downloadToFile(Context context, String videoUrl, File out, DownloadListener downloadListener) {
        CacheDataSource dataSource = null;
        DataSpec dataSpec;
        FileOutputStream fos = null;
        try {
            if(downloadListener != null) {
                downloadListener.onStart();
            }
            String userAgent = Util.getUserAgent(context, context.getPackageName());
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, new MyBandwidthMeter(), 15000, 30000, true);
            dataSource = new CacheDataSourceFactory(this.cache, dataSourceFactory).createDataSource();
            dataSpec = new DataSpec(Uri.parse(videoUrl), 0L, -1L, null);
            long contentLength = dataSource.open(dataSpec);
            fos = new FileOutputStream(out);
            int bufferSize = 0x2000;
            long downloadedBytes = 0L;
            int readBytes;
            byte[] data = new byte[bufferSize];
            while((readBytes = dataSource.read(data, 0, data.length)) >= 0) {
                if (readBytes > 0) {
                    fos.write(data, 0, readBytes);
                    downloadedBytes += readBytes;
                    if (downloadListener != null) {
                        downloadListener.onProgress(downloadedBytes, contentLength);
                    }
                    // Stop once the known length is reached; an unknown length reads until the end
                    if (downloadedBytes >= contentLength) {
                        if(contentLength > 0) break;
                    }
                }
            }

            if(downloadListener != null) {
                downloadListener.onComplete();
            }
        }
        catch(Exception e) {
            if(downloadListener != null) {
                downloadListener.onError(e);
            }
        } finally {
            if (dataSource != null) {
                try {
                    dataSource.close();
                }
                catch (Exception exception) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    public interface DownloadListener {
        void onError(Exception error);

        void onComplete();

        void onProgress(long downloadedBytes, long totalBytes);

        void onStart();
    }
    public interface EstimateListener {
        void onEstimate(String url, long openDuration, long totalBytes, long bitrateEstimate, long timeOver150kb);
    }

    static final class InstanceHolder {
        private static final LocalCacheServer instance = new LocalCacheServer();
    }
    /**
     * Turns one URL's network reads into a bandwidth estimate. Each onTransferEnd makes a sample
     * from the bytes since the last start or end, weighted by the square root of that byte count.
     * A SlidingPercentile holding up to 2000 weight units supplies the median as the estimate once
     * 1 s of transfer time or 524288 bytes (512 KiB) have built up.
     */
    public static class MyBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
        private String uri;
        private int activeTransfers;
        private long position;
        private long transferStartTime;
        private long openDuration;
        private long totalTransferTime;
        private long totalBytes;
        private final SlidingPercentile bandwidthSamples = new SlidingPercentile(2000);
        /**
         * Bytes of the current sample; cleared at every onTransferEnd.
         */
        private long byteToOver150kb;
        private long bitrateEstimate = -1;
        /**
         * openDuration is measured from here to the first transfer start, so for a meter shared by
         * several requests it counts from the meter's creation.
         */
        private long createdTime = SystemClock.elapsedRealtime();
        private long timeOver150kb;

        @Override
        public synchronized long getBitrateEstimate() {
            return this.bitrateEstimate;
        }

        @Override
        public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
            if (this.activeTransfers == 0) {
                this.transferStartTime = SystemClock.elapsedRealtime();
                this.position = dataSpec.absoluteStreamPosition;
                this.uri = dataSpec.uri.toString();
                this.openDuration = this.transferStartTime - this.createdTime;
                new StringBuilder().append(Integer.toHexString(this.hashCode())).append(" open  ").append(this.uri).append(", pos=").append(this.position).append(", open=").append(this.openDuration);
            }
            this.activeTransfers++;
        }

        @Override
        public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
            this.byteToOver150kb += ((long)bytesTransferred);
            // True only for the chunk that carries the count past 153600 bytes: with 150000
            // counted, a 5000-byte chunk reaches 155000 and records the time since the transfer
            // started.
            if (this.byteToOver150kb > 150*1024 && this.byteToOver150kb - bytesTransferred <= 150*1024) {
                this.timeOver150kb = SystemClock.elapsedRealtime() - this.transferStartTime;
            }
        }

        @Override
        public synchronized void onTransferEnd(Object source) {
            Assertions.checkState(this.activeTransfers > 0);
            float bitsPerSecond;
            long currentTime = SystemClock.elapsedRealtime();
            // Example: 400000 bytes in 2000 ms give 400000 × 8000 / 2000 = 1,600,000 bits per
            // second, added with weight sqrt(400000) ≈ 632. A zero elapsed time adds no sample,
            // but the bytes still count toward the total.
            int sampleElapsedTimeMs = (int) (currentTime - this.transferStartTime);
            this.totalTransferTime += ((long)sampleElapsedTimeMs);
            this.totalBytes += this.byteToOver150kb;
            if (sampleElapsedTimeMs > 0) {
                bitsPerSecond = (this.byteToOver150kb * 8000L / ((long)sampleElapsedTimeMs));
                this.bandwidthSamples.addSample((int) Math.sqrt((double) this.byteToOver150kb), bitsPerSecond);
                // Before either bound is met, getBitrateEstimate keeps returning -1; a NaN median
                // also maps to -1.
                if (this.totalTransferTime >= 1000 || this.totalBytes >= 524288) {
                    bitsPerSecond = this.bandwidthSamples.getPercentile(0.5f);
                    this.bitrateEstimate = !Float.isNaN(bitsPerSecond) ? (long) bitsPerSecond : -1;
                }
            }
            this.activeTransfers--;
            // While other transfers remain open, the next sample starts at this moment; only the
            // last one to close reports to the listener.
            if (this.activeTransfers > 0) {
                this.transferStartTime = currentTime;
            } else {
                EstimateListener listener = LocalCacheServer.estimateListener;
                if (listener != null) {
                    listener.onEstimate(this.uri, this.openDuration, this.totalBytes, this.bitrateEstimate, this.timeOver150kb);
                }
                new StringBuilder().append(Integer.toHexString(this.hashCode())).append(" close ").append(this.uri).append(", pos=").append(this.position).append(", total=").append(this.totalBytes).append(", bandwidth=").append(this.bitrateEstimate).append(", 150kbms =").append(this.timeOver150kb);
            }
            this.byteToOver150kb = 0L;
        }
    }
    /**
     * Adapts a DataSource to the InputStream that NanoHTTPD sends. close detaches the source
     * before closing it, so a second close does nothing and later reads return -1.
     */
    static final class CacheInputStream extends InputStream {
        long position;
        DataSource dataSource;
        String uri;
        long openDurationMs;

        private CacheInputStream() {
            super();
        }

        @Override
        public void close() throws IOException {
            DataSource ds = this.dataSource;
            this.dataSource = null;
            if (ds != null) {
                ds.close();
            }
        }

        @Override
        public int read() throws IOException {
            byte[] singleByte = new byte[1];
            int byteCount = this.read(singleByte, 0, 1);
            if (byteCount == 1) {
                return singleByte[0] & 0xFF;
            } else {
                return -1;
            }
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            return this.dataSource != null ? this.dataSource.read(buffer, offset, length) : -1;
        }
    }
}
