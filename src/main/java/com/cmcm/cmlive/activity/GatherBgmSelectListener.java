/*
 * Receives the outcome of selecting a gathered BGM and applies it to the edit screen. On success
 * it checks that the file at coverUrl exists and is non-empty, fills the activity's musicInfo and
 * starts applyBgm, then posts the UI work to the main thread. A missing or empty file, or an error
 * callback, instead posts a failure toast and hides the loading indicator.
 */
package com.cmcm.cmlive.activity;

import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.bo.BgmBO;

import java.io.File;

final class GatherBgmSelectListener implements BgmPresenter.OnSelectBgmListener {
    final VideoEditActivity activity;
    final BgmBO bgm;

    GatherBgmSelectListener(VideoEditActivity videoEditActivity, BgmBO bgmBO) {
        this.activity = videoEditActivity;
        this.bgm = bgmBO;
    }

    @Override
    public final void onBgmReady() {
        // coverUrl is read as a local file path here; applyBgm later swaps it for the generated
        // WAV path.
        File file = new File(this.bgm.coverUrl);
        Runnable runnable;
        if (!file.exists() || file.length() <= 0) {
            runnable = new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(activity, activity.getResources().getString(R.string.short_video_tailor_fail), Toast.LENGTH_SHORT).show();
                    activity.hideLoading();
                }
            };
        } else {
            // musicInfo is filled before applyBgm starts, so the posted runnable's applyMusic
            // shows this track.
            this.activity.musicInfo.setInfo(this.bgm.thumbnailUrl, this.activity.gatherMusic.getUseType(), this.bgm.album, this.bgm.name, this.bgm.sortOrder, true);
            this.activity.applyBgm(this.bgm);
            runnable = new Runnable() {
                @Override
                public final void run() {
                    // Volume 1.0 goes to the BGM, or to the original track when musicInfo came
                    // from recording (see applyMusic).
                    activity.applyMusic(activity.musicInfo, 1.0f);
                    // When the music was not picked during recording, the original sound is muted
                    // so only the gathered track is heard.
                    if (!activity.musicInfo.selectInRecord) {
                        activity.mediaEditHelper.setOriginalVolume(0.0f);
                    }
                    activity.hideLoading();
                    // Clearing gatherMusic stops surfaceChanged from downloading and applying the
                    // same track again on the next surface rebuild.
                    activity.gatherMusic = null;
                }
            };
        }
        MainThreadHandler.post(runnable);
    }

    @Override
    public final void onBgmError() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.short_video_tailor_fail), Toast.LENGTH_SHORT).show();
                activity.hideLoading();
            }
        });
    }
}
