/*
 * Finished only after startTime is set and duration milliseconds have passed.
 */
package com.ralviria.ksyrecordsdk;

public class ShipRunningParams extends BaseRunningParams {

    @Override
    public final boolean isFinished() {
        return startTime != -1 && System.currentTimeMillis() - startTime >= duration;
    }
}
