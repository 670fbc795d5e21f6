package com.cm.kinfoc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cm.kinfoc.base.InfocCommonBase;
import com.cmcm.shorts.utils.ServerAddressUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends rows and keeps what could not be sent. An urgent row is posted at once; without network,
 * or when the post fails, it goes to a cache file. Non-urgent rows are appended to the batch
 * file. On a network change and on the repeating timer the cache files are sent again and the
 * batch is flushed.
 */
public class KInfocReporter {

    public static boolean debug = false;
    /** The cache files older than validity days are dropped unsent (0: kept). */
    public int validity;
    public boolean enabled = true;
    public boolean cacheEnabled = true;

    public Context context;
    final KInfoControl control;
    public final KHttpPoster poster = new KHttpPoster();
    public final ServerConfig serverConfig = new ServerConfig();

    public IntentFilter networkFilter;
    public IntentFilter timerFilter;
    public Intent timerIntent;
    public PendingIntent timerPendingIntent;
    public AlarmManager alarmManager;

    /** The report server. */
    public static class ServerConfig {
        public String getUrl() {
            return ServerAddressUtils.INFOC_REPORT_URL;
        }
    }

    /** A failed post is kept in the cache for the next try. */
    public final KHttpPoster.PostCallback postCallback = new KHttpPoster.PostCallback() {
        @Override
        public void onPosted(KHttpData data, boolean ok) {
            if (!ok && cacheEnabled) {
                saveCache(data.data, data.tableName, data.urgent, data.retryCount + 1, data.createTime);
            }
        }
    };

    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (KInfocCommon.isNetworkConnected(context)) {
                sendPending();
            }
        }
    };

    public final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            sendPending();
        }
    };

    public KInfocReporter(Context context, KInfoControl control) {
        this.context = context;
        this.control = control;
    }

    public static void log(String msg) {
        if (debug) {
            android.util.Log.d("KInfocReporter", msg);
        }
    }

    /** How often the timer fires: every one to three hours, spread over the installs. */
    public static long getRepeatInterval() {
        return InfocCommonBase.getInstance().getRandomReportInterval() * 1000L;
    }

    private File cacheDir() {
        File dir = new File(InfocCommonBase.getInstance().getDataDir(), "cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void saveCache(byte[] data, String tableName, boolean urgent, int retryCount) {
        saveCache(data, tableName, urgent, retryCount, 0);
    }

    private void saveCache(byte[] data, String tableName, boolean urgent, int retryCount, long createTime) {
        if (data == null) {
            return;
        }
        long time = createTime > 0 ? createTime : System.currentTimeMillis();
        File file = new File(cacheDir(), time + "_" + retryCount + "_" + tableName + ".dat");
        write(file, data, false);
        file.setLastModified(time);
    }

    public void saveBatchData(byte[] data, String path, String tableName, boolean urgent) {
        if (data != null && path != null) {
            write(new File(path), data, true);
        }
    }

    private static void write(File file, byte[] data, boolean append) {
        synchronized (KInfocReporter.class) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file, append);
                out.write(data);
            } catch (IOException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /** Sends the cache files (dropping those past validity) and flushes the batch. */
    void sendPending() {
        if (!enabled) {
            return;
        }
        final File[] files = cacheDir().listFiles();
        if (files != null) {
            long maxAge = validity > 0 ? validity * 24L * 3600 * 1000 : Long.MAX_VALUE;
            for (final File file : files) {
                if (System.currentTimeMillis() - file.lastModified() > maxAge) {
                    file.delete();
                    continue;
                }
                final KHttpData data = new KHttpData();
                data.data = com.cm.common.io.FileUtils.readBytes(file);
                String[] parts = file.getName().split("_", 3);
                if (parts.length == 3 && parts[2].endsWith(".dat")) {
                    data.tableName = parts[2].substring(0, parts[2].length() - 4);
                    try {
                        data.retryCount = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                    }
                } else {
                    data.tableName = file.getName();
                }
                data.createTime = file.lastModified();
                if (data.data == null) {
                    continue;
                }
                file.delete();
                poster.post(data, serverConfig.getUrl(), postCallback);
            }
        }
        KInfocClient.getInstance().flushBatch();
    }
}
