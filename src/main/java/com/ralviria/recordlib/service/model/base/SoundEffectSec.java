package com.ralviria.recordlib.service.model.base;

/**
 * One sound effect (or the global background music) laid over the video: the wav it plays, where
 * it starts and how long it lasts, and the strip that shows it on the effect bar.
 */
public class SoundEffectSec {

    public boolean isGlobalBgm;
    public String wavLocalPath;
    /** Position on the video, 0..1, where the effect was added. */
    public float percentage;
    /** Length of the wav in ms. */
    public long duration;
    public long startTsMs;

    public int width;
    public int height;
    public int leftMargin;
    public int bgColor;

    public SoundEffectSec copy() {
        SoundEffectSec sec = new SoundEffectSec();
        sec.isGlobalBgm = isGlobalBgm;
        sec.wavLocalPath = wavLocalPath;
        sec.percentage = percentage;
        sec.duration = duration;
        sec.startTsMs = startTsMs;
        sec.width = width;
        sec.height = height;
        sec.leftMargin = leftMargin;
        sec.bgColor = bgColor;
        return sec;
    }
}
