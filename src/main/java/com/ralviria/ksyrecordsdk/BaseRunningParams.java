package com.ralviria.ksyrecordsdk;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Shared state for one running gift animation; each subclass decides when it is finished.
 */
public abstract class BaseRunningParams {

    int type;
    //当前帧
    int step;
    //最大的帧数
    int maxSteps = 10;
    //起始坐标
    PointF startPoint;
    //贝塞尔控制点
    PointF controlPoint;
    //终止坐标
    PointF endPoint;
    //开始时间
    long startTime;
    //持续时间
    float duration = 2000.0f;
    //计算动画进度的时间单位
    float period = 2000.0f;
    //角度
    float angle = 0;
    Rect bounds = new Rect();

    public abstract boolean isFinished();

    public final void reset() {
        this.startPoint = null;
        this.controlPoint = null;
        this.endPoint = null;
        step = 0;
        // -1 marks "not started". The time-based isFinished checks return false while it is -1.
        startTime = -1;

        bounds.set(0, 0, 0, 0);
    }

    /**
     * @param t  时间：t∈[0，1]
     * @param p0 起始点
     * @param p1 控制点
     * @param p2 终止点
     */
    public static PointF quadraticBezier(float t, PointF p0, PointF p1, PointF p2) {
        //二阶贝塞尔方程
        float x = (float) (Math.pow((1 - t), 2) * p0.x + 2 * t * (1 - t) * p1.x + Math.pow(t, 2) * p2.x);
        // Same curve for y. At t=0.5 the weights on p0, p1 and p2 are 0.25, 0.5 and 0.25.
        float y = (float) (Math.pow((1 - t), 2) * p0.y + 2 * t * (1 - t) * p1.y + Math.pow(t, 2) * p2.y);
        return new PointF(x, y);
    }

}
