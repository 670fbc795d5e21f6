package com.alterel.base.crash;

import com.alterel.base.crash.util.system.ConflictCommons;
import com.alterel.base.crash.util.upload.FileUploader2;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends what the crash handler collects to the crash server, one job at a time on its own
 * thread: the dump key query of a crash (sendReport), the crash text itself (uploadDump), and the
 * crash and ANR files left from earlier runs (uploadPending; a file is deleted once the server
 * took it). After a failed upload the alternative server addresses are used until one succeeds.
 */
public class CrashReportService {

    private static final int TIMEOUT_MS = 30000;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile boolean uploadFailed;

    private CrashReportService() {
    }

    public static boolean isUploadFailed() {
        return uploadFailed;
    }

    public static void setUploadFailed(boolean failed) {
        uploadFailed = failed;
    }

    /** The first failure of a run: the files still waiting are tried again on the other address. */
    public static void onUploadFailed() {
        uploadPending();
    }

    /** Sends a GET to url; the answer is not read. */
    public static void sendReport(final String url) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                request(url, null);
            }
        });
    }

    /** POSTs the crash text to url. */
    public static void uploadDump(final String url, final String content) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                request(url, content);
            }
        });
    }

    /** Uploads the crash and ANR files that are waiting and deletes those the server took. */
    public static void uploadPending() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean alternative = uploadFailed;
                uploadDir(MyCrashHandler.getDumpDir(), "crash_", ConflictCommons.getDumpUrl(alternative));
                uploadDir(MyCrashHandler.getAnrDir(), "anr_", ConflictCommons.getAnrUrl(alternative));
            }
        });
    }

    private static void uploadDir(String dir, String prefix, String url) {
        File[] files = new File(dir).listFiles();
        if (files == null || url == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(prefix)) {
                if (FileUploader2.uploadFile(file.getName(), url, file)) {
                    file.delete();
                }
            }
        }
    }

    private static void markFailed() {
        if (!uploadFailed) {
            uploadFailed = true;
            onUploadFailed();
        }
    }

    private static void request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                markFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            markFailed();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
