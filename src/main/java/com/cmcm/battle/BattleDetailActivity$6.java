/*
 * Click listener that forwards every click to the activity's handleClick, whichever view was
 * clicked.
 */
package com.cmcm.battle;

import android.view.View;

final class BattleDetailActivity$6 implements View.OnClickListener {
    final BattleDetailActivity activity;

    BattleDetailActivity$6(BattleDetailActivity battleDetailActivity) {
        this.activity = battleDetailActivity;
    }

    public final void onClick(View view) {
        this.activity.handleClick();
    }
}
