/*
 * Tracks a gathered background-music download on its BgmBO and, once the audio is on hand, passes
 * it to the edit screen. Both onFinish and onAlreadyDownloaded mark the track as downloaded and
 * call the activity's selectGatheredBgm with the same presenter that ran the download.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;

final class GatherBgmDownloadListener implements BgmPresenter.OnBgmDownloadListener {
    final VideoEditActivity activity;
    final BgmBO bgm;
    final BgmPresenter presenter;

    GatherBgmDownloadListener(VideoEditActivity videoEditActivity, BgmBO bgmBO, BgmPresenter bgmPresenter) {
        this.activity = videoEditActivity;
        this.bgm = bgmBO;
        this.presenter = bgmPresenter;
    }

    @Override
    public final void onStart() {
        // State 2 is set while the download runs; onFinish or onAlreadyDownloaded replaces it with
        // 1.
        this.bgm.downloadState = 2;
    }

    @Override
    public final void onFinish() {
        this.bgm.downloadState = 1;
        this.activity.selectGatheredBgm(this.presenter, this.bgm);
    }

    @Override
    public final void onAlreadyDownloaded() {
        this.bgm.downloadState = 1;
        this.activity.selectGatheredBgm(this.presenter, this.bgm);
    }

    @Override
    public final void onFailed(String msg) {
    }
}
