/*
 * Skip-button listener: sets play state 3 and runs handleState, which notifies the activity
 * handler and releases the player.
 */
package com.cmcm.match.view;

import android.view.View;

final class MatchVideoFragment$2 implements View.OnClickListener {
    final MatchVideoFragment fragment;

    MatchVideoFragment$2(MatchVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.playState = 3;
        fragment.handleState();
    }
}
