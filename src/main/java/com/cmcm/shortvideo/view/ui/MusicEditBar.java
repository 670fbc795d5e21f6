/*
 * Splits a sound mix between the original audio and added music with one slider. The music share
 * is the progress as a percentage, and the original share is the rest up to the slider's maximum.
 * Child views are looked up in onFinishInflate, so setEnabled, setData and the text setters work
 * only after inflation has finished. The stored SoundSeekBar listener receives the final progress
 * when a drag ends.
 */
package com.cmcm.shortvideo.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class MusicEditBar extends LinearLayout {
    private TextView originalText, musicText;
    private MySeekBar seekBar;
    private boolean enabled;
    SoundSeekBar.OnSeekBarChangeListener listener;

    public MusicEditBar(Context context) {
        super(context);
    }

    public MusicEditBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicEditBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        originalText = (TextView) findViewById(R.id.original_tv);
        musicText = (TextView) findViewById(R.id.music_tv);
        seekBar = (MySeekBar) findViewById(R.id.prg_sound);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes skip the label update, which is why setData sets
                // both labels itself.
                if (!fromUser)
                    return;
                // With a maximum of 100 and progress 30, the labels read 70% and 30%.
                setOriginTxt(getMax() - progress + "%");
                setMusicTxt(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onProgressSelected(seekBar.getProgress());
            }
        });
        // Because this change is not from the user, the labels keep their layout text until
        // setData runs or the user drags.
        seekBar.setProgress(1);
    }

    public void setOnSeekBarChangeListener(SoundSeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // When disabled, both labels are dimmed to translucent white and the slider stops taking
        // input.
        this.enabled = enabled;
        seekBar.setEnabled(this.enabled);
        if(this.enabled){
            originalText.setTextColor(Color.parseColor("#FFFFFFFF"));
            musicText.setTextColor(Color.parseColor("#FFFFFFFF"));
        }else{
            originalText.setTextColor(Color.parseColor("#4DFFFFFF"));
            musicText.setTextColor(Color.parseColor("#4DFFFFFF"));
        }
    }

    public int getMax() {
        return seekBar.getMax();
    }
    public SeekBar getSeekBar(){
        return seekBar;
    }
    public void setOriginTxt(String text) {
        originalText.setText(text);
    }

    public void setMusicTxt(String text) {
        musicText.setText(text);
    }

    /**
     * Unlike a user drag, this sets progress and both labels together and does not notify the
     * listener.
     */
    public void setData(int progress) {
        seekBar.setProgress(progress);
        setOriginTxt(getMax() - progress + "%");
        setMusicTxt(progress + "%");
    }

    public interface OnSeekBarChangeListener {

    }
}
