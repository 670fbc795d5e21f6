package com.ralviria.ksyrecordsdk;

/**
 * <p>
 * 宝箱金币掉落
 */
public class CoinRunningParams extends BaseRunningParams {

    float spread = 200.0f;
    int collected = 0;
    CoinRunningParams(int type, int maxCount) {
        this.type = type;
        this.maxSteps = maxCount;
        this.duration = -1.0f;
        this.spread = 500.0f;
    }

    @Override
    public final boolean isFinished() {
        // Always false. duration is -1, so no time bound applies.
        return false;
    }
}
