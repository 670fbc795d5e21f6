/*
 * Wraps a ParticleAnimator; finished when its finished flag is set, or at once when no animator
 * was given.
 */
package com.ralviria.ksyrecordsdk;

public class GiftFallRunningParams extends BaseRunningParams {
    ParticleAnimator animator = null;

    GiftFallRunningParams(int type, ParticleAnimator particleAnimator) {
        this.type = type;
        animator = particleAnimator;
    }

    @Override
    public final boolean isFinished() {
        return animator!=null?animator.finished:true;
    }

}
