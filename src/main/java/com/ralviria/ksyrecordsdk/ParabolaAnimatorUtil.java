/*
 * Builds ValueAnimators that move a PointF along a quadratic Bezier curve from start to end, bent
 * toward a control point by TwoBezierEvaluator.
 */
package com.ralviria.ksyrecordsdk;

import android.animation.ValueAnimator;
import android.graphics.PointF;

/**
 * 抛物线属性动画工具
 */
 public class ParabolaAnimatorUtil {
    static ParabolaAnimatorUtil instance = new ParabolaAnimatorUtil();

    ParabolaAnimatorUtil(){

    }

    public static ParabolaAnimatorUtil getInstance(){
        return instance;
    }

    /**
     * 创建抛物线属性动画
     * @param startValue  抛物线起始点
     * @param endValue  抛物线终点
     * @param wayPointValue  抛物线的贝塞尔控制点
     */
     public static ValueAnimator createAnimator(PointF startValue, PointF wayPointValue, PointF endValue){
        // Each animator gets its own evaluator holding the control point; start and end must be
        // PointF.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new TwoBezierEvaluator(wayPointValue), startValue, endValue);
        return valueAnimator;
    }
}
