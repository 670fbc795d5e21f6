package com.cmcm.kewlplayer;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * Plays videos through LocalCacheServer, the local proxy that keeps what it streams in a disk
 * cache: gives the proxy URL of a video, preloads the start of one, downloads one to a file, and
 * posts an EstimateResult on the EventBus when the proxy has measured a download.
 */
public class VideoCacheMgr {
    // bytes a preload reads ahead
    private static final int PRELOAD_BYTES = 512 * 1024;
    private static volatile VideoCacheMgr instance;

    private final Context context;
    private final ConcurrentHashMap<String, Thread> preloads = new ConcurrentHashMap<String, Thread>();
    private String host;

    private VideoCacheMgr(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static VideoCacheMgr getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoCacheMgr.class) {
                if (instance == null) {
                    instance = new VideoCacheMgr(context);
                }
            }
        }
        return instance;
    }

    public static class EstimateResult {
        public String url;
        public long openMs;
        public long totalSize;
        public long speed;
        public long downloadTime;
    }

    /**
     * Starts the proxy; host is the video server it serves for.
     */
    public synchronized void init(String host) {
        this.host = host;
        LocalCacheServer.setEstimateListener(new LocalCacheServer.EstimateListener() {
            @Override
            public void onEstimate(String url, long openDuration, long totalBytes, long bitrateEstimate, long timeOver150kb) {
                EstimateResult result = new EstimateResult();
                result.url = url;
                result.openMs = openDuration;
                result.totalSize = totalBytes;
                result.speed = bitrateEstimate;
                result.downloadTime = timeOver150kb;
                EventBus.getDefault().post(result);
            }
        });
        LocalCacheServer.getInstance().start(context);
    }

    /**
     * The proxy URL that plays url through the cache; url itself while the proxy is not running.
     */
    public String getProxyUrl(String url) {
        LocalCacheServer server = LocalCacheServer.getInstance();
        if (url == null || !server.wasStarted()) {
            return url;
        }
        return server.getLocalUrl(url);
    }

    /**
     * The URL to fetch url from through the cache; empty while the proxy is not running.
     */
    public String getCacheUrl(String url) {
        LocalCacheServer server = LocalCacheServer.getInstance();
        if (url == null || !server.wasStarted()) {
            return "";
        }
        return server.getLocalUrl(url);
    }

    public String getCachePath(String url) {
        return getCacheUrl(url);
    }

    /**
     * Reads the start of url through the proxy, so that it is cached when it is played.
     */
    public void preload(final String url) {
        if (url == null || preloads.containsKey(url)) {
            return;
        }
        final String proxyUrl = getCacheUrl(url);
        if (proxyUrl.length() == 0) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(proxyUrl).openConnection();
                    connection.setRequestProperty("Range", "bytes=0-" + (PRELOAD_BYTES - 1));
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    int read;
                    while (total < PRELOAD_BYTES && !Thread.currentThread().isInterrupted()
                            && (read = in.read(buffer)) >= 0) {
                        total += read;
                    }
                    in.close();
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    preloads.remove(url);
                }
            }
        }, "VideoCacheMgr preload");
        thread.setDaemon(true);
        preloads.put(url, thread);
        thread.start();
    }

    public void cancelPreload(String url) {
        if (url == null) {
            return;
        }
        Thread thread = preloads.remove(url);
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Downloads url to out through the cache; the listener hears start, progress, end or error.
     */
    public void downloadToFile(Context context, String url, File out, LocalCacheServer.DownloadListener listener) {
        LocalCacheServer server = LocalCacheServer.getInstance();
        if (server.cache == null) {
            server.start(context);
        }
        server.downloadToFile(context, url, out, listener);
    }

    public void download(Context context, String url, File out, LocalCacheServer.DownloadListener listener) {
        downloadToFile(context, url, out, listener);
    }
}
