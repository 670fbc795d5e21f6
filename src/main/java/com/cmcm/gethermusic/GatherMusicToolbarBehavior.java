/*
 * A CoordinatorLayout behavior that links views in the parent to an AppBarLayout and to vertical
 * nested scrolling. As the app bar moves, it fades the collapsed toolbar in step with how far the
 * bar has collapsed. As content scrolls, it hides the record view after a positive dy and shows it
 * after a negative one, once more than 5 pixels have built up. The views are looked up by id the
 * first time the dependency changes, and onNestedPreScroll uses that lookup.
 */
package com.cmcm.gethermusic;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

public class GatherMusicToolbarBehavior extends CoordinatorLayout.Behavior<View> {

    private View battleToolbarFull;

    private View battleToolbarCollapse;

    private View gatherMusicRecord;

    private Toolbar toolbar;

    private int scrollOffset;

    public GatherMusicToolbarBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The lookup runs once; battleToolbarFull being null is the only check, and all four views
        // are found together.
        if (battleToolbarFull == null) {
            toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
            battleToolbarFull = parent.findViewById(R.id.battle_toolbar_full);
            battleToolbarCollapse = parent.findViewById(R.id.battle_toolbar_collapse);
            gatherMusicRecord = parent.findViewById(R.id.gather_music_record);
        }

        // With an app bar 300 high and a toolbar 100 high, heightDiff is 200. A bottom at 300
        // gives radio 1 and alpha 0, and a bottom at 100 gives radio 0 and alpha 1.
        int heightDiff = dependency.getHeight() - toolbar.getHeight();
        float deltaY = dependency.getBottom() - toolbar.getHeight();
        float radio = deltaY / heightDiff;

        battleToolbarCollapse.setAlpha(1 - radio);
        return true;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // The tag must be an Integer. A value of 1 freezes the record view's visibility.
        if ((int) gatherMusicRecord.getTag() == 1) {
            return;
        }
        // Movement that would not change the current state is ignored, so the offset only builds
        // up toward a change.
        if (dy > 0 && gatherMusicRecord.getVisibility() == View.GONE) {
            return;
        }
        if (dy < 0 && gatherMusicRecord.getVisibility() == View.VISIBLE) {
            return;
        }
        // The offset is kept across calls. For example, dy 3 then 4 gives 7 and hides the view.
        // Then dy -3 gives 4, so nothing changes, and dy -10 gives -6, which shows the view again.
        scrollOffset += dy;
        if (Math.abs(scrollOffset) > 5) {
            gatherMusicRecord.setVisibility(scrollOffset > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only vertical nested scrolls are accepted, so onNestedPreScroll only sees those.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

}
