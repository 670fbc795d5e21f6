/*
 * Dialog button listener that sends every press to the activity's onBackPressed, whichever button
 * was pressed.
 */
package com.cmcm.battle;

import android.content.DialogInterface;

final class BattleDetailActivity$13 implements DialogInterface.OnClickListener {
    final BattleDetailActivity activity;

    BattleDetailActivity$13(BattleDetailActivity battleDetailActivity) {
        this.activity = battleDetailActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.onBackPressed();
    }
}
