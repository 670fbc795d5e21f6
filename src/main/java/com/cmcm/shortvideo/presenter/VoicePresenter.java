/*
 * Builds the list of voice presets for voice changing: each entry takes a name string, a pitch
 * shift in semitones and an icon from three arrays at the same index.
 */
package com.cmcm.shortvideo.presenter;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.bo.VoiceBO;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.util.ArrayList;
import java.util.List;

public class VoicePresenter {
    static final String TAG = VoicePresenter.class.getCanonicalName();
    private static final int[] voiceNameIds =
            new int[]{R.string.original, R.string.alien, R.string.monster, R.string.girl, R.string.uncle, R.string.robot};
    /**
     * Shifts in semitones, matched by index to the names; index 1 gets +6 and index 2 gets -8,
     * while index 0 leaves the pitch unchanged.
     */
    private static final float pitchSemitones[] = new float[]{0.0f, 6.0f, -8.0f, 2.0f, -2.0f, 4.0f};
    private static final int voiceIconIds[] = new int[]{
            R.drawable.live_shootvideo_edit_voicechange_1_ico,
            R.drawable.live_shootvideo_edit_voicechange_5_ico,
            R.drawable.live_shootvideo_edit_voicechange_2_ico,
            R.drawable.live_shootvideo_edit_voicechange_6_ico,
            R.drawable.live_shootvideo_edit_voicechange_4_ico,
            R.drawable.live_shootvideo_edit_voicechange_3_ico
    };


    public interface OnChangeVoiceListener {
        void onPitchChanged(float pitch);

        void onVoiceChangeFinished();
    }

    public List<VoiceBO> voices = new ArrayList<>();
    public MediaEditHelper editHelper;
    public BaseActivity activity;

    public VoicePresenter(BaseActivity activity, MediaEditHelper editHelper) {
        this.activity = activity;
        this.editHelper = editHelper;

        // The loop is bounded by the names array, so the pitch and icon arrays must be at least as
        // long and in the same order.
        for (int i = 0; i < voiceNameIds.length; i++) {
            VoiceBO voiceBO = new VoiceBO();
            // Needs a non-null activity to resolve the name strings.
            voiceBO.name = this.activity.getString(voiceNameIds[i]);
            voiceBO.semiTones = pitchSemitones[i];
            voiceBO.iconResId = voiceIconIds[i];
            voices.add(voiceBO);
        }
    }
}
