/*
 * Back-icon click listener that simply closes the CreateActActivity screen by calling finish on
 * it.
 */
package com.cmcm.cmlive.activity;

import android.view.View;

final class CreateActActivity$2 implements View.OnClickListener {
    final CreateActActivity activity;

    CreateActActivity$2(CreateActActivity createActActivity) {
        this.activity = createActActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
