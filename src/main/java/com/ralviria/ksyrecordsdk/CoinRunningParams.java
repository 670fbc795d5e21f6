/*
 * Coin-drop parameters that never report finished; the frame cycle is sized from maxCount given to
 * the constructor.
 */
package com.ralviria.ksyrecordsdk;

import android.graphics.PointF;

/**
 * <p>
 * 宝箱金币掉落
 */
public class CoinRunningParams extends BaseRunningParams {

    float spread = 200.0f;
    int collected = 0;
    PointF position;
    int frameIndex;
    int frameCount;
    /** Draw passes since the frame last advanced. */
    int tickCount;
    CoinRunningParams(int type, int maxCount) {
        this.type = type;
        this.maxSteps = maxCount;
        this.duration = -1.0f;
        this.spread = 500.0f;
    }

    /**
     * Rewinds to frame 0 and copies maxSteps into frameCount, so the constructor must run first.
     */
    final void init() {
        frameIndex = 0;
        frameCount = maxSteps;
        tickCount = 0;
    }

    @Override
    public final boolean isFinished() {
        return false;
    }
}
