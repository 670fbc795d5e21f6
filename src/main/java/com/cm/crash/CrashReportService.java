/*
 * Sends a fire-and-forget HTTP request to a given URL through an IntentService. startReport packs
 * the URL into an intent with a fixed action. onHandleIntent accepts only that action and a
 * non-empty URL, then starts a new thread for each request, so the service's worker does not wait
 * for the network. The thread opens the connection with 30-second timeouts and reads the response
 * code so the request is sent. It ignores the code and disconnects on each exit path.
 */
package com.cm.crash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cm.common.runtime.ApplicationDelegate;

import java.net.HttpURLConnection;
import java.net.URL;

public class CrashReportService extends IntentService {
    static class ReportRunnable implements Runnable {
        private final String url;

        ReportRunnable(String url) {
            this.url = url;
        }

        @Override
        public final void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                if (conn == null) {
                    return;
                }
                if (conn != null) {
                    // The response code is read only so the request goes out, and its value is
                    // discarded.
                    conn.getResponseCode();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Throwable th) {
                if (conn != null) {
                    conn.disconnect();
                }
                // Errors are rethrown after disconnecting, while exceptions are only printed.
                throw th;
            }
        }
    }

    public CrashReportService() {
        super("CrashReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.shine.crash.report".equals(intent.getAction())) {
            String url = intent.getStringExtra("extra_url");
            if (!TextUtils.isEmpty(url)) {
                new Thread(new ReportRunnable(url)).start();
            }
        }
    }

    public static void startReport(final String url) {
        // The application must be available. A null context makes starting the service throw
        // NullPointerException.
        Context app = ApplicationDelegate.getApplication();
        Intent i = new Intent();
        i.setClass(app, CrashReportService.class);
        i.setAction("com.shine.crash.report");
        i.putExtra("extra_url", url);
        app.startService(i);
    }
}
