/*
 * Car animation parameters with 13 frames and a 2000 ms run; finished only after startTime is set
 * and that time has passed.
 */
package com.ralviria.ksyrecordsdk;

public class CarRunningParams extends BaseRunningParams {

    CarRunningParams(int type) {
        this.type = type;
        // 设置最大帧数
        this.maxSteps = 13;
        duration = 2000.0f;
        period = 2000.0f;
    }

    @Override
    public final boolean isFinished() {
        return startTime != -1 && System.currentTimeMillis() - startTime >= duration;
    }
}
