/*
 * Another dismiss-only dialog listener: any press closes the dialog passed to onClick, with the
 * button index ignored and the adapter reference kept alongside.
 */
package com.cmcm.bodydance.adapter;

import android.content.DialogInterface;

final class DancePropsViewAdapter$3 implements DialogInterface.OnClickListener {
    final DancePropsViewAdapter adapter;

    DancePropsViewAdapter$3(DancePropsViewAdapter dancePropsViewAdapter) {
        this.adapter = dancePropsViewAdapter;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
