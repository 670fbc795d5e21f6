/*
 * Click listener for the GlobalVideoListActivity back button; a click calls plain finish() rather
 * than an animated finish.
 */
package com.cmcm.user.global.view;

import android.view.View;

final class GlobalVideoListActivity$1 implements View.OnClickListener {
    final GlobalVideoListActivity activity;

    GlobalVideoListActivity$1(GlobalVideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
