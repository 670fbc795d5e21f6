/*
 * A compound control that inflates a label, a SeekBar and a percent text into a horizontal row.
 * Every progress change rewrites the percent text. The registered OnSeekBarChangeListener is told
 * only when the user lifts their finger, with the final progress. setEnabled enables or disables
 * the bar and dims both texts when disabled.
 */
package com.cmcm.shortvideo.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class SoundSeekBar extends LinearLayout {

    private Context context;
    private TextView soundTxt;
    private TextView prgTxt;
    private SeekBar seekBar;
    private OnSeekBarChangeListener seekBarListener;
    private boolean enabled;

    public SoundSeekBar(Context context) {
        super(context);
        init(context);
    }

    public SoundSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundSeekBar(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        inflater.inflate(R.layout.merge_sound_progress, this);

        soundTxt = (TextView) findViewById(R.id.txt_sound);
        prgTxt = (TextView) findViewById(R.id.txt_prg);
        seekBar = (SeekBar) findViewById(R.id.prg_sound);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar also reports programmatic changes here, so setProgress keeps the percent
                // text in step as well.
                setPrgTxt(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final value on release is reported to the listener, not each
                // intermediate value while dragging.
                int pro = seekBar.getProgress();
                setPrgTxt(pro + "%");
                if (seekBarListener != null) {
                    seekBarListener.onProgressSelected(pro);
                }
            }
        });
        setPrgTxt(seekBar.getProgress() + "%");
    }

    public void setSoundTxt(int resId) {
        soundTxt.setText(resId);
    }

    private void setPrgTxt(String text) {
        prgTxt.setText(text);
    }

    public void setProgress(int prg) {
        seekBar.setProgress(prg);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public int getMax() {
        return seekBar.getMax();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.seekBarListener = listener;
    }

    public interface OnSeekBarChangeListener {

        void onProgressSelected(int progress);
    }

    @Override
    public void setEnabled(boolean isenabled) {
        enabled = isenabled;
        seekBar.setEnabled(enabled);
        if (enabled) {
            soundTxt.setTextColor(Color.parseColor("#FFFFFFFF"));
            prgTxt.setTextColor(Color.parseColor("#4DFFFFFF"));
        } else {
            soundTxt.setTextColor(Color.parseColor("#4DFFFFFF"));
            prgTxt.setTextColor(Color.parseColor("#40FFFFFF"));
        }
    }
}
