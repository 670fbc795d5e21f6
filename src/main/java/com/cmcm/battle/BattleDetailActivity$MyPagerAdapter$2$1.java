/*
 * Runnable that keeps the BattleDetailActivity$MyPagerAdapter$2 instance passed to its constructor
 * as outer.
 */
package com.cmcm.battle;

final class BattleDetailActivity$MyPagerAdapter$2$1 implements Runnable {
    final BattleDetailActivity$MyPagerAdapter$2 outer;

    BattleDetailActivity$MyPagerAdapter$2$1(BattleDetailActivity$MyPagerAdapter$2 this$2) {
        this.outer = this$2;
    }

    public final void run() {
    }
}
