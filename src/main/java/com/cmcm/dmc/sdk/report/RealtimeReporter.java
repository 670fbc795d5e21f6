/*
 * Sends report records one at a time, with at most one upload in flight. report() does one of
 * three things with a record: it hands it straight to doReport, queues it while an upload runs, or
 * stores it in ReportDatabase when there is no network. doReport writes a temp file through
 * ReportWriter and passes it to a new ReportUploader. That uploader's callback either sends the
 * next queued record or clears the reporting flag. init must run before report or reportBatch,
 * since it creates the flag, the queue, the handler thread and the writer.
 */
package com.cmcm.dmc.sdk.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cmcm.dmc.sdk.base.IoUtils2;
import com.cmcm.dmc.sdk.base.SdkLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RealtimeReporter {
    static final String LOG_TAG = "i";
    /**
     * Byte limit passed to ReportWriter; body items stop being written once the file passes 500 ×
     * 1024 = 512000 bytes.
     */
    private static final int MAX_FILE_SIZE = 500 * 1024;
    private static RealtimeReporter instance;
    List pendingReports;
    AtomicBoolean reporting;
    ReportWriter sender;
    private File cacheDir;
    private Context context;
    private Handler handler;
    private boolean initialized = false;

    private RealtimeReporter() {
    }

    public static RealtimeReporter getInstance() {
        if (instance == null) {
            synchronized (RealtimeReporter.class) {
                if (instance == null) {
                    instance = new RealtimeReporter();
                }
            }
        }
        return instance;
    }

    /**
     * With limit 50 and tag "i" this gives cacheDir/i_50.tmp. Every single report reuses that
     * path, which relies on only one upload running at a time.
     */
    private File getTempFile(int limit) {
        return new File(cacheDir, LOG_TAG + "_" + limit + ".tmp");
    }

    final void doReport(ReportData d) {
        SdkLog.logDebug(LOG_TAG, "begin report \n" + d.toString());
        // Only names the temp file here; the size cap comes from MAX_FILE_SIZE.
        int limit = 50;
        File temp = getTempFile(limit);
        sender.writeSingle(d, temp, MAX_FILE_SIZE);
        ReportUploader uploader = new ReportUploader(this);
        uploader.upload(temp, d);
    }

    private void startHandlerThread() {
        HandlerThread ht = new HandlerThread(LOG_TAG + "_thread");
        ht.start();
        this.handler = new Handler(ht.getLooper());
    }

    final void saveToDatabase(ReportData d) {
        ReportDatabase.getInstance().insert(d);
    }

    /**
     * Moves every queued record into the database and empties the queue under its lock.
     */
    private void flushPending() {
        synchronized (pendingReports) {
            if (pendingReports.size() > 0) {
                for (Iterator r = pendingReports.iterator(); r.hasNext(); ) {
                    ReportData rd = (ReportData) r.next();
                    saveToDatabase(rd);
                    r.remove();
                }
            }
        }
    }

    public void init(Context context, File cacheDir) {
        // A second init call is ignored, so the first context and cache directory stay in use.
        if (initialized) {
            return;
        }
        this.context = context;
        reporting = new AtomicBoolean(false);
        pendingReports = new ArrayList();
        this.cacheDir = cacheDir;
        startHandlerThread();
        sender = new ReportWriter(this.context, this.handler);
        initialized = true;
    }

    public void report(ReportData d) {
        if (!initialized) {
            SdkLog.logDebug(LOG_TAG, "realtimeReporter is not init");
            return;
        }
        if (d == null) {
            SdkLog.logDebug(LOG_TAG, "report data is null");
            return;
        }
        // When offline, this record is stored and the queue is drained into the database instead
        // of being sent.
        if (!IoUtils2.isNetworkAvailable(context)) {
            SdkLog.logDebug(LOG_TAG, "net work is unavailable");
            saveToDatabase(d);
            flushPending();
            return;
        }
        // Only the caller that flips reporting from false to true sends now; every other caller
        // queues its record.
        if (!reporting.compareAndSet(false, true)) {
            synchronized (pendingReports) {
                pendingReports.add(d);
            }
            // The upload may have finished while this report was being queued; if so, send the queue head.
            if (!reporting.compareAndSet(false, true)) {
                return;
            }
            synchronized (pendingReports) {
                // The queue was already drained elsewhere, so the flag is released again and
                // nothing is sent.
                if (pendingReports.isEmpty()) {
                    reporting.set(false);
                    return;
                }
                // Takes the oldest queued record, which may be an earlier one rather than this
                // one, so queue order is kept.
                d = (ReportData) pendingReports.remove(0);
            }
        }
        doReport(d);
    }

    public void reportBatch(List list) {
        if (!initialized) {
            SdkLog.logDebug(LOG_TAG, "realtimeReporter is not init");
            return;
        }
        // The list only takes effect in the extras of reports written after this call.
        sender.setReceiverList(list);
    }
}
