/*
 * Click listener bound to one BattleVideoBean. Each click passes the bean's feedId, its uid and 42
 * to access$8000, then the bean's id and 2 to access$8100.
 */
package com.cmcm.battle;

import android.view.View;

import com.cmcm.battle.message.bean.BattleVideoBean;

final class BattleDetailActivity$4 implements View.OnClickListener {
    final BattleDetailActivity activity;
    final BattleVideoBean bean;

    BattleDetailActivity$4(BattleDetailActivity battleDetailActivity, BattleVideoBean battleVideoBean) {
        this.activity = battleDetailActivity;
        this.bean = battleVideoBean;
    }

    public final void onClick(View view) {
        BattleDetailActivity.access$8000(this.activity, this.bean.feedId, this.bean.uid, 42);
        BattleDetailActivity.access$8100(this.activity, this.bean.id, 2);
    }
}
