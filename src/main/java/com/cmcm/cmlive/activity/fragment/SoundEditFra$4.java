/*
 * Applies the sound track slider's selected position as the original track volume, scaled to 0..1
 * by the slider maximum, and marks the screen as edited.
 */
package com.cmcm.cmlive.activity.fragment;

import com.cmcm.shortvideo.view.ui.SoundSeekBar;
import com.ralviria.recordlib.service.util.MediaEditHelper;

final class SoundEditFra$4 implements SoundSeekBar.OnSeekBarChangeListener {
    final SoundEditFra fragment;

    SoundEditFra$4(SoundEditFra fra) {
        this.fragment = fra;
    }

    @Override
    public final void onProgressSelected(int progress) {
        this.fragment.enableFinish();
        MediaEditHelper mediaEditHelper = this.fragment.mediaEditHelper;
        SoundSeekBar soundSeekBar = this.fragment.soundTrackSeekBar;
        // Float division keeps the fraction: progress 75 of max 100 gives 0.75.
        mediaEditHelper.setOriginalVolume(((float) progress) / ((float) soundSeekBar.getMax()));
    }
}
