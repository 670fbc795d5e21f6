/*
 * Focus listener on the search box. It reports a shorts_challenge_action event with action "2" and
 * activityid "0" on every focus change, whether focus is gained or lost.
 */
package com.cmcm.cmlive.activity;

import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;

final class CreateActActivity$4 implements View.OnFocusChangeListener {
    final CreateActActivity activity;

    CreateActActivity$4(CreateActActivity createActActivity) {
        this.activity = createActActivity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        new BaseTracerImpl("shorts_challenge_action").put("action", "2").put("activityid", "0").report();
    }
}
