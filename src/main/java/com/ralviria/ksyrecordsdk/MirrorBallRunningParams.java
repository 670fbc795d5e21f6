/*
 * Finished once current reaches total; with both left at zero, finished immediately.
 */
package com.ralviria.ksyrecordsdk;

/**
 * <p>
 * 闪烁镜
 */
public class MirrorBallRunningParams extends BaseRunningParams {
    int total;
    int current;

    @Override
    public final boolean isFinished() {
        return current >= total;
    }
}
