/*
 * Applies the sound effect slider's selected position as the background music volume, scaled to
 * 0..1 by the slider maximum, and marks the screen as edited.
 */
package com.cmcm.cmlive.activity.fragment;

import com.cmcm.shortvideo.view.ui.SoundSeekBar;
import com.ralviria.recordlib.service.util.MediaEditHelper;

final class SoundEditFra$3 implements SoundSeekBar.OnSeekBarChangeListener {
    final SoundEditFra fragment;

    SoundEditFra$3(SoundEditFra fra) {
        this.fragment = fra;
    }

    @Override
    public final void onProgressSelected(int progress) {
        this.fragment.enableFinish();
        MediaEditHelper mediaEditHelper = this.fragment.mediaEditHelper;
        SoundSeekBar soundSeekBar = this.fragment.soundEffectSeekBar;
        // Float division keeps the fraction: progress 30 of max 100 gives 0.3.
        mediaEditHelper.setBgmVolume(((float) progress) / ((float) soundSeekBar.getMax()));
    }
}
