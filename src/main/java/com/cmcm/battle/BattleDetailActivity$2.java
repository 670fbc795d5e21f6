/*
 * Dialog dismiss listener that calls BattleDetailActivity.access$7200 on the activity and then
 * onBackPressed, in that order, on every dismissal.
 */
package com.cmcm.battle;

import android.content.DialogInterface;

final class BattleDetailActivity$2 implements DialogInterface.OnDismissListener {
    final BattleDetailActivity activity;

    BattleDetailActivity$2(BattleDetailActivity battleDetailActivity) {
        this.activity = battleDetailActivity;
    }

    public final void onDismiss(DialogInterface dialogInterface) {
        BattleDetailActivity.access$7200(this.activity);
        this.activity.onBackPressed();
    }
}
