/*
 * Six-bar level indicator for voice recording. A Handler runs a self-rescheduling loop every 500
 * ms that either picks a random level or turns audioEngine's amplitude into a level. setLight then
 * shows the bars up to that level. stopUpdates ends the loop by clearing the queue.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cmcm.letter.util.AmrAudioEngine;
import com.cmcm.shorts.R;

/**
 * 录音灯光显示
 */
public class LetterAudioLightView extends RelativeLayout{

    private Context context;
    /**
     * The two message codes select random levels or amplitude-driven levels.
     */
    private final int MSG_UPDATE_LIGHT = 0;
    private final int MSG_RANDOM_LIGHT = 1;
    private final int DELAY_MS = 500;
    private View[] lightViews = new View[6];
    private int currentLight = 0;
    AmrAudioEngine audioEngine;

    /**
     * Each branch queues its next message before doing any work, so the loop keeps running even
     * when the level is unchanged and the method returns early.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_RANDOM_LIGHT){
                handler.sendEmptyMessageDelayed(MSG_RANDOM_LIGHT, DELAY_MS);
                // Math.random() is below 1, so this yields 0 to 5.
                currentLight = (int) (Math.random()*lightViews.length);
                setLight(currentLight);
            }else if(msg.what == MSG_UPDATE_LIGHT){
                handler.sendEmptyMessageDelayed(MSG_UPDATE_LIGHT, DELAY_MS);
                int audioLight = getAudioLight();
                if(currentLight == audioLight) return;
                currentLight = audioLight;
                setLight(currentLight);
            }
        }
    };
    public LetterAudioLightView(Context context) {
        super(context);
        initView(context);
    }

    public LetterAudioLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LetterAudioLightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = View.inflate(this.context, R.layout.letter_chat_audio_light_show, null);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        findLightViews();
    }

    private void findLightViews() {
        lightViews[0] = findViewById(R.id.v_light_0);
        lightViews[1] = findViewById(R.id.v_light_1);
        lightViews[2] = findViewById(R.id.v_light_2);
        lightViews[3] = findViewById(R.id.v_light_3);
        lightViews[4] = findViewById(R.id.v_light_4);
        lightViews[5] = findViewById(R.id.v_light_5);
    }

    /**
     * Removes every pending message of both kinds, so neither loop reschedules; sending either
     * message again restarts it.
     */
    public final void stopUpdates() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Bars with index up to light are visible and the rest are gone, so level 0 still shows bar 0
     * and level 2 shows bars 0 to 2. Values are first clamped to 0..6, and 5 or 6 both show all
     * bars.
     */
    public void setLight(int light) {
        if(light > lightViews.length) light = lightViews.length;
        else if(light < 0) light = 0;
        for (int i = 0; i < lightViews.length; i++) {
            if(i > light){
                lightViews[i].setVisibility(GONE);
            }else{
                lightViews[i].setVisibility(VISIBLE);
            }
        }
    }
    /**
     * Maps audioEngine's amplitude in decibels to a level by thresholds; e.g. 60 dB gives 1, 70 dB
     * gives 2 and 85 dB gives 5. Returns 0 when no engine is set.
     */
    public int getAudioLight() {
        int light = 0;
        if(audioEngine != null) {
            int amplitudeDb = (int) audioEngine.getAmplitudeDb();
            if (amplitudeDb < 55) {
                light = 0;
            } else if (amplitudeDb < 62) {
                light = 1;
            } else if (amplitudeDb < 78) {
                light = 2;
            } else if (amplitudeDb < 75) {
                light = 3;
            } else if (amplitudeDb < 80) {
                light = 4;
            } else {
                light = 5;
            }
        }
        return light;
    }


}
