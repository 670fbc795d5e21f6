/*
 * Quadratic Bezier evaluator for ValueAnimator. It bends motion between start and end toward one
 * control point fixed at construction.
 */
package com.ralviria.ksyrecordsdk;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 * 抛物线动画-贝塞尔曲线
 */
public class TwoBezierEvaluator implements  TypeEvaluator {

    //贝塞尔控制点
    private PointF control;

    public TwoBezierEvaluator(PointF control) {
        this.control = control;
    }

    @Override
    public Object evaluate(float t, Object startValue, Object endValue) {
        // Both endpoints are cast to PointF, so the animator must supply PointF values. Each call
        // returns a new point; t = 0.5 gives 0.25 start + 0.5 control + 0.25 end.
        PointF startPoint = (PointF) startValue;
        PointF endPoint = (PointF) endValue;
        float curX,curY;
        //曲线公式：B(t) = (1-t)^2*P0 + 2t(1-t)P1 + t^2*P2
        float temp1 = 1 - t;
        PointF point = new PointF();
        curX = temp1*temp1*startPoint.x + 2*t*temp1*control.x + t*t*endPoint.x;
        curY = temp1*temp1*startPoint.y + 2*t*temp1*control.y + t*t*endPoint.y;

        point.x = curX;
        point.y = curY;
        return point;
    }

}
