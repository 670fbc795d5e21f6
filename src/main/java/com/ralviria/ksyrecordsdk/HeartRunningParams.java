/*
 * Heart animation parameters: frames play back and forth through 15 steps while progress is
 * measured in 1500 ms periods over a 2900 ms run.
 */
package com.ralviria.ksyrecordsdk;

import android.graphics.PointF;

public class HeartRunningParams extends BaseRunningParams {
    //标记当前帧是否在倒序播放
    private boolean descending = false;
    PointF peakPoint;

    HeartRunningParams(int type) {
        this.type = type;
        // 设置最大帧数
        this.maxSteps = 15;
        this.duration = 2900.0f;
        this.period = 1500.0f;
    }

    /**
     * Ping-pong stepping: with maxSteps 15, step goes 0..14, stays at 14 for one call when the
     * direction flips, then runs down to 0, where it stays again for one call.
     */
    public final void advance() {
        if (this.descending) {
            step--;
            if (step < 0) {
                //回到第一帧后改为正序
                step = 0;
                descending = false;
            }
        } else {
            step++;
            if (step >= maxSteps) {
                //到达最后一帧后改为倒序
                step = maxSteps - 1;
                descending = true;
            }
        }
    }

    /**
     * The first call starts the clock and returns 0. Later calls return elapsed/period, for
     * example 750 ms gives 0.5. Near the end of the run it reaches about 1.93, so callers must
     * clamp or wrap it.
     */
    public final float getProgress() {
        if (startTime != -1) {
            //得到动画的进行状态
            return (System.currentTimeMillis() - startTime) * 1.0f / period;
        }
        startTime = System.currentTimeMillis();
        return 0.0f;
    }

    @Override
    public final boolean isFinished() {
        return startTime != -1 && System.currentTimeMillis() - startTime >= duration;
    }
}
