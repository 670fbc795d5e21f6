/*
 * Fades between a full and a collapsed toolbar title as the AppBarLayout it depends on scrolls. It
 * also swaps which of the share and to-top views accept clicks once the bar is fully collapsed.
 */
package com.cmcm.battle;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

public class BattleToolbarBehavior extends CoordinatorLayout.Behavior<View> {

    private Toolbar toolbar;
    private View tabView;
    private View collapseTitleView;
    private View fullTitleView;
    private View shareView;
    private View toTopView;

    /**
     * CoordinatorLayout calls this (Context, AttributeSet) constructor when the behavior is
     * declared in a layout; both arguments are ignored.
     */
    public BattleToolbarBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The views are looked up once, keyed on fullTitleView; if that id is absent, the lookups
        // repeat on every change.
        if(fullTitleView == null){
            toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
            tabView = parent.findViewById(R.id.battle_tab);
            fullTitleView = parent.findViewById(R.id.battle_toolbar_full);
            collapseTitleView = parent.findViewById(R.id.battle_toolbar_collapse);
            shareView = parent.findViewById(R.id.battle_share);
            toTopView = parent.findViewById(R.id.battle_to_top);
        }
        float range = dependency.getHeight() - toolbar.getHeight() - tabView.getHeight();
        float available = dependency.getBottom() - toolbar.getHeight() - tabView.getHeight();
        // Example: with a bar height of 600, toolbar 100 and tab 100, range is 400. A bottom of
        // 600 gives 1, a bottom of 400 gives 0.5, and a bottom of 200 gives 0.
        float progress = available/range;
        fullTitleView.setAlpha(progress);
        collapseTitleView.setAlpha(1-progress);
        // Only an exact 0, full collapse, makes to-top clickable instead of share.
        if(progress == 0){
            shareView.setClickable(false);
            toTopView.setClickable(true);
        }else {
            shareView.setClickable(true);
            toTopView.setClickable(false);
        }
        return true;
    }
}
