/*
 * Fetches a url asynchronously with OkHttp and streams the body into a temporary file beside the
 * destination, renaming it into place once complete. One shared instance holds the application
 * context and the client. downloadAssets checks connectivity first, and the enqueued callback
 * reports whole-percent progress, then success with the destination path, or failure after
 * deleting the partial file.
 */
package com.meicam.nvcheez.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an asset (music, sticker package, cover) from its url to a file, telling the listener
 * the progress and the result; without a network it says so and fetches nothing.
 */
public class HttpAssetsDownload {

    public interface DownloadListener {
        void onProgress(int progress);

        /** unZipPath: the file the asset was saved to. */
        void onSuccess(boolean success, String unZipPath);

        void onFailed(Exception e);

        void onNetAvailable(boolean netAvailable);
    }

    private static HttpAssetsDownload m_instance;
    private final Context m_context;
    /**
     * One client serves all downloads, so they share its connection pool and dispatcher.
     */
    private final OkHttpClient m_httpClient = new OkHttpClient();

    public static HttpAssetsDownload shareInstance(Context context) {
        if (m_instance == null) {
            m_instance = new HttpAssetsDownload(context);
        }
        return m_instance;
    }

    private HttpAssetsDownload(Context context) {
        // Only the application context is kept, so holding the shared instance does not hold an
        // activity.
        m_context = context.getApplicationContext();
    }

    private boolean isNetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public void downloadAssets(String url, final String destPath, final DownloadListener listener) {
        // When offline, only onNetAvailable(false) is called; no request is made and no other
        // listener method fires.
        if (!isNetAvailable()) {
            listener.onNetAvailable(false);
            return;
        }
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the request off the calling thread, and every listener call below runs on
        // an OkHttp worker thread.
        m_httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File dest = new File(destPath);
                // Bytes go to destPath + ".tmp" first, so dest only appears once the whole body is
                // written.
                File tmp = new File(destPath + ".tmp");
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        // A non-2xx status goes to the catch below like any I/O error, so the
                        // listener gets onFailed.
                        throw new IOException("download failed: " + response.code());
                    }
                    File parent = dest.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    long total = body.contentLength();
                    long done = 0;
                    int lastProgress = -1;
                    try (InputStream in = body.byteStream();
                         FileOutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // Progress is sent only when the whole percent changes, e.g. 8192
                                // of 100000 bytes gives 8; an unknown (-1) or zero length sends
                                // none.
                                int progress = (int) (done * 100 / total);
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    listener.onProgress(progress);
                                }
                            }
                        }
                    }
                    if (!tmp.renameTo(dest)) {
                        throw new IOException("cannot move " + tmp + " to " + dest);
                    }
                    listener.onSuccess(true, destPath);
                } catch (IOException e) {
                    // Removes any partial temp file before the listener hears of the failure.
                    tmp.delete();
                    listener.onFailed(e);
                }
            }
        });
    }
}
