/*
 * Back-button listener: sets the fragment's play state to 2 and runs handleState, which releases
 * the player and closes the activity.
 */
package com.cmcm.match.view;

import android.view.View;

final class MatchVideoFragment$1 implements View.OnClickListener {
    final MatchVideoFragment fragment;

    MatchVideoFragment$1(MatchVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.playState = 2;
        fragment.handleState();
    }
}
