/*
 * These parameters count as finished once hitCount reaches five or more.
 */
package com.ralviria.ksyrecordsdk;

public class CastleRunningParams extends BaseRunningParams {
    int hitCount;

    @Override
    public final boolean isFinished() {
        return hitCount >= 5;
    }
}
