/*
 * A LinearLayout that binds two seek bars and two time labels from its inflated children. The
 * music progress bar is only a display, and the tailor bar selects a start position. TailorBar$1
 * and TailorBar$2 read these fields directly and call formatTime to label playback positions.
 */
package com.cmcm.shortvideo.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cmcm.shorts.R;

import java.util.TimerTask;

public class TailorBar extends LinearLayout {
    TextView startTimeView;

    public TextView endTimeView;

    public SeekBar musicProgressBar;
    public SeekBar tailorBar;

    final float stepRatio = 0.01f;

    public TailorBar(Context context) {
        super(context);
    }

    public TailorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TailorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        musicProgressBar = (SeekBar) findViewById(R.id.music_progress_bar);
        // Disabled so the user cannot drag it; only TailorBar$2 moves it.
        musicProgressBar.setEnabled(false);
        tailorBar = (SeekBar) findViewById(R.id.music_tailor_bar);
        // Setting the value already held does not count as a change, so going through 1 makes the
        // move to 0 a real progress update.
        tailorBar.setProgress(1);
        tailorBar.setProgress(0);
    }

    public SeekBar getTailor() {
        return tailorBar;
    }

    public TimerTask timerTask;
    public TimerTask getTimerTask() {
        return timerTask;
    }

    /**
     * Turns milliseconds into "mm:ss". The minutes are padded to two digits. The milliseconds
     * within the minute are padded to five digits, and their first two digits are the seconds. For
     * example, 75300 gives "01" and "15300", so "01:15"; 5000 gives "05000", so "00:05".
     */
    public static String formatTime(long time) {
        String min = time / (1000 * 60) + "";
        String sec = time % (1000 * 60) + "";
        if (min.length() < 2) {
            min = "0" + time / (1000 * 60);
        }
        if (sec.length() == 4) {
            sec = "0" + (time % (1000 * 60));
        } else if (sec.length() == 3) {
            sec = "00" + (time % (1000 * 60));
        } else if (sec.length() == 2) {
            sec = "000" + (time % (1000 * 60));
        } else if (sec.length() == 1) {
            sec = "0000" + (time % (1000 * 60));
        }
        return min + ":" + sec.trim().substring(0, 2);
    }
}
