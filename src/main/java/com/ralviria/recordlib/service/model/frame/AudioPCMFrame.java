package com.ralviria.recordlib.service.model.frame;

import android.media.AudioFormat;

/**
 * A frame of microphone PCM as AudioRecord hands it: 16-bit mono at 44100 Hz.
 */
public class AudioPCMFrame extends PCMFrame {

    public AudioPCMFrame() {
        super(null, 44100, 1, AudioFormat.ENCODING_PCM_16BIT, 0L);
    }
}
