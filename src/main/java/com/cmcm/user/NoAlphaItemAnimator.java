/*
 * Turns off RecyclerView item animations. Each of the four animate methods returns false, so no
 * animation is ever scheduled. Added, removed, moved and changed items go straight to their final
 * layout with no fade. isRunning always reports false, and the run and end methods have nothing to
 * do.
 */
package com.cmcm.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

public class NoAlphaItemAnimator extends RecyclerView.ItemAnimator {
    @Override
    public final void runPendingAnimations() {

    }

    @Override
    public final boolean isRunning() {
        return false;
    }

    @Override
    public final boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        return false;
    }

    @Override
    public final boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        return false;
    }

    @Override
    public final boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        return false;
    }

    @Override
    public final boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        return false;
    }

    @Override
    public final void endAnimation(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public final void endAnimations() {

    }
}
