/*
 * Clear-icon listener that empties the search box. The text watcher then sees the change and
 * starts a fresh page-1 search.
 */
package com.cmcm.cmlive.activity;

import android.view.View;

final class CreateActActivity$3 implements View.OnClickListener {
    final CreateActActivity activity;

    CreateActActivity$3(CreateActActivity createActActivity) {
        this.activity = createActActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.searchEdit.setText("");
    }
}
