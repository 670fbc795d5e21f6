/*
 * Describes one voice-change preset: a label, an icon resource, a pitch shift in semitones and
 * whether it is the current choice.
 */
package com.cmcm.shortvideo.presenter.bo;

import android.text.TextUtils;

public class VoiceBO {
    public String name = "";
    public int iconResId;
    public float semiTones;
    public boolean selected = false;

    @Override
    public boolean equals(Object obj) {
    	// Equality ignores the selected flag, so a preset matches itself whether or not it is
    	// chosen. Semitones are compared with exact float equality.
    	if (obj instanceof VoiceBO) {
    		VoiceBO bb = (VoiceBO)obj;
    		if (TextUtils.equals(name, bb.name) && iconResId == bb.iconResId 
    				&& semiTones == bb.semiTones) {
    			return true;
    		}
    	}
    	return false;
    }
}
