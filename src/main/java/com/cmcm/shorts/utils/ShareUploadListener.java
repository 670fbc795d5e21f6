/*
 * Reacts to the end of a video upload by hiding the RecordShareFragment loading indicator, and on
 * failure also shows a long "failed" toast. Both callbacks post their work to the main thread
 * through MainThreadHandler, since view and toast calls must run there; file errors, cancels and
 * progress updates are ignored.
 */
package com.cmcm.shorts.utils;

import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.torrovex.cmvideo.chat.view.RecordShareFragment;

final class ShareUploadListener implements VidInfo.OnUploadListener {
    final ShareMgr shareMgr;

    ShareUploadListener(ShareMgr shareMgr) {
        this.shareMgr = shareMgr;
    }

    @Override
    public final void onFileError() {
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onFeedReady(FeedBO bo) {
        // shareMgr.fragment is read when the Runnable runs, not when it is posted.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                ((RecordShareFragment) shareMgr.fragment).showLoading(false);
            }
        });
    }

    @Override
    public final void onUploadFailed(VidInfo.ErrorCode errorCode) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                ((RecordShareFragment) shareMgr.fragment).showLoading(false);
                Toast.makeText(shareMgr.fragment.getActivity(), "failed", Toast.LENGTH_LONG).show();
            }
        });
    }
}
