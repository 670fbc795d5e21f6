/*
 * Starts asset downloads through a shared HttpAssetsDownload instance. Each download's progress,
 * completion and failure go to a single listener, tagged with its resource type and URL.
 * setDownloadListener must be called before downloadFiles, because the callbacks use mListener
 * without a null check.
 */
package com.meicam.nvcheez.download;

import android.content.Context;
import android.text.TextUtils;

import com.meicam.nvcheez.http.HttpAssetsDownload;

import java.util.ArrayList;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private Context m_context;
    private HttpAssetsDownload m_download;
    private OnDownloadListener mListener;


    public DownloadManager(Context context) {
        m_context = context;
        m_download = HttpAssetsDownload.shareInstance(m_context);

    }

    public void downloadFiles(ArrayList<DownloadInfo> downloadInfos) {
        for (DownloadInfo info : downloadInfos) {
            String url = info.getUrl();
            String path = info.getDestPath();
            int resType = info.getResType();

            // Entries with an empty URL or path are skipped and get no callback at all.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
                m_download.downloadAssets(url, path, new HttpAssetsDownload.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        mListener.downloadPosition(resType, url, path, progress);
                    }

                    @Override
                    public void onSuccess(boolean success, String unZipPath) {
                        // Reports the unzip path given by the downloader rather than the requested
                        // destination; the success flag is not checked.
                        mListener.downloaded(resType, url, unZipPath);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        new StringBuilder().append("downloadFiles onFailed e ").append(e);
                        mListener.downloadFailed(resType, url, path);
                    }

                    @Override
                    public void onNetAvailable(boolean netAvailable) {
                        // Only a lost connection is acted on: the request is reported failed, then
                        // netDisabled fires. Each request has its own listener, so one batch can
                        // fire netDisabled several times.
                        if (!netAvailable) {
                            mListener.downloadFailed(resType, url, path);
                            mListener.netDisabled();
                        }
                    }
                });
            }
        }
    }

    public void setDownloadListener(OnDownloadListener listener) {
        mListener = listener;
    }


    public interface OnDownloadListener {
        void downloadPosition(int type, String url, String path, int pos);

        void downloaded(int type, String url, String path);

        void downloadFailed(int type, String url, String path);

        void netDisabled();
    }

}
