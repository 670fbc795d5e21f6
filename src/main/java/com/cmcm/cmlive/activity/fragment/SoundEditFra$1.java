/*
 * Connects the sound effect bar's seek bar to the fragment's media processor. A touch start pauses
 * playback and sets the fragment's dragging flag. Progress changes seek only while that flag is
 * set. A touch stop pauses again and clears the flag. It reads and writes the owning fragment's
 * dragging and lastProgress fields.
 */
package com.cmcm.cmlive.activity.fragment;

import android.widget.SeekBar;

import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.util.MediaInfoParser;

final class SoundEditFra$1 implements SeekBar.OnSeekBarChangeListener {
    final SoundEditFra fragment;

    SoundEditFra$1(SoundEditFra fra) {
        this.fragment = fra;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        // A change of 30 steps or fewer from the last handled progress is ignored: moving from 100
        // to 125 does nothing, while moving from 100 to 131 is handled and records 131.
        if (Math.abs(this.fragment.lastProgress - progress) > 30) {
            SeekBar progressBar = this.fragment.soundEffectBar.getSeekBar();
            // The position is read back from the bar, not taken from the argument. As a fraction
            // of max it scales the media duration, so progress 500 of max 1000 on a 60000 ms clip
            // gives 30000.
            float percentage = (float) progressBar.getProgress() / (float) progressBar.getMax();
            Mp4InputProcessor processor = this.fragment.getMp4Processor();
            long timeStamp = 0;
            if (processor != null) {
                MediaInfoParser parser = processor.getMediaInfoParser();
                if (parser != null) {
                    timeStamp = (long) (parser.getDurations() * percentage);
                }
            }
            // Changes that pass the threshold update lastProgress even when no drag is active, but
            // only an active drag seeks.
            if (this.fragment.dragging && processor != null) {
                processor.dragSeek(timeStamp, Integer.MAX_VALUE, true);
            }
            this.fragment.lastProgress = progress;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.fragment.dragging = true;
        Mp4InputProcessor processor = this.fragment.getMp4Processor();
        if (processor != null && processor.isPlaying()) {
            processor.pause();
            this.fragment.setActivityState(true);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Mp4InputProcessor processor = this.fragment.getMp4Processor();
        if (processor != null) {
            processor.pause();
        }
        this.fragment.dragging = false;
    }
}
