/*
 * Receives the result of selecting a downloaded background track and checks the file on disk. On
 * the main thread it then marks the track ready (bgmState 2). Whichever of track and cover
 * finishes second hides the loading view and, when showChoice is set, runs the choice dialog step.
 */
package com.cmcm.gethermusic;

import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;

import java.io.File;

final class BgmSelectListener implements BgmPresenter.OnSelectBgmListener {
    final GatherMusicActivity activity;
    final BgmBO bo;
    final boolean showChoice;

    BgmSelectListener(GatherMusicActivity activity, BgmBO bo, boolean showChoice) {
        this.activity = activity;
        this.bo = bo;
        this.showChoice = showChoice;
    }

    @Override
    public void onBgmReady() {
        File file = new File(bo.coverUrl);
        // A missing or zero-length file counts as a failed track, so bgmState goes to 3 instead of
        // 2.
        if (!file.exists() || file.length() <= 0) {
            activity.markDownloadFailed(true);
            return;
        }
        // A path already stored on the bean is kept; the path is only filled in when it is empty.
        if (activity.musicBean != null && TextUtils.isEmpty(activity.musicBean.localPath)) {
            activity.musicBean.localPath = bo.coverUrl;
        }
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.bgmState = 2;
                // CoverLoadRunnable makes the matching check, so the second of the two to finish
                // passes it.
                if (activity.bgmState > 1 && activity.coverState > 1) {
                    activity.hideLoading();
                }
                if (!activity.isFinishing() && !activity.isDestroyed() &&
                        activity.coverState > 1 && showChoice) {
                    activity.showChoiceDialog();
                }
                activity.bgmPresenter.mediaEditHelper = null;
            }
        });
    }

    @Override
    public void onBgmError() {
        activity.markDownloadFailed(true);
    }
}
