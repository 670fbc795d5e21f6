/*
 * Shows a pitch slider whose 0 to 24 steps map to offsets of -12 to +12 semitones around a
 * midpoint of 12, with a visible label for the current offset and hidden labels for the two ends.
 * Each constructor inflates the layout and wires up the slider. Callers read and write the offset
 * through getSemiTones and setSemiTones. An optional listener is told only when a user's drag
 * ends.
 */
package com.cmcm.shortvideo.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class ChangeVoiceSeekBar extends LinearLayout {
    public ChangeVoiceSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public ChangeVoiceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChangeVoiceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    private Context context;
    private SeekBar seekBar;
    private TextView deepValText, sharpValText, curValText;
    private OnVoiceSeekBarListener listener;
    public void setOnVoiceSeekBarListener(OnVoiceSeekBarListener listener) {
        this.listener = listener;
    }
    private void initView(Context content) {
        context = content;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.merge_change_voice, this);

        seekBar = (SeekBar) findViewById(R.id.bar_change);
        deepValText = (TextView) findViewById(R.id.txt_deep_val);
        deepValText.setVisibility(View.GONE);
        sharpValText = (TextView) findViewById(R.id.txt_sharp_val);
        sharpValText.setVisibility(View.GONE);
        curValText = (TextView) findViewById(R.id.txt_cur_val);
        curValText.setVisibility(View.VISIBLE);

        // Twenty-four steps centred on getAverage give one step per semitone, so progress 17 shows
        // as 5 and progress 12 shows as 0.
        seekBar.setMax(24);
        int ave = getAverage();
        seekBar.setProgress(ave);
        // The end labels get fixed extremes, -12 and 12, but stay hidden as set above.
        deepValText.setText(0 - ave + "");
        sharpValText.setText(24 - ave + "");
        curValText.setText(seekBar.getProgress() - ave + "");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                curValText.setText(progress - getAverage() + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs only when a touch drag ends, not on each progress change or on
                // setSemiTones, so the listener fires once per gesture.
                if (listener != null)
                    listener.onSeekFinished();
            }
        });
    }

    public float getSemiTones() {
        return ((float) (seekBar.getProgress() - getAverage())) / 1.0f;
    }

    public void setSemiTones(float val) {
        // The int cast truncates and SeekBar clamps progress to 0..24. For example, -3.5 gives
        // 8.5, stored as 8 and read back as -4, while 20 gives 32, clamped to 24 and read back as
        // 12.
        seekBar.setProgress((int) (val * 1.0f + getAverage()));
        // Sets the label even when progress did not change, because in that case onProgressChanged
        // does not fire.
        curValText.setText(seekBar.getProgress() - getAverage() + "");

    }

    public int getAverage() {
        return 12;
    }

    public interface OnVoiceSeekBarListener {
        void onSeekFinished();
    }
}
