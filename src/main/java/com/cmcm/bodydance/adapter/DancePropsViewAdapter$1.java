/*
 * Dialog click listener that dismisses its dialog on any button press, whatever the button index;
 * it keeps a reference to the owning props adapter.
 */
package com.cmcm.bodydance.adapter;

import android.content.DialogInterface;

final class DancePropsViewAdapter$1 implements DialogInterface.OnClickListener {
    final DancePropsViewAdapter adapter;

    DancePropsViewAdapter$1(DancePropsViewAdapter dancePropsViewAdapter) {
        this.adapter = dancePropsViewAdapter;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
