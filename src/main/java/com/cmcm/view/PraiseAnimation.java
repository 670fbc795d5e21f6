package com.cmcm.view;

/**
 * Mutable state for one PraiseAnimation$1 listener. A zero field means not yet captured, and each
 * phase fills its fields on the first frame it runs.
 */
public class PraiseAnimation {

    /** 第三阶段 x 偏移是否为正方向 **/
    boolean amplitudePositive;
    /** 第二阶段 y 的总增量 **/
    int yDelta;
    /** 第二阶段终点 y 坐标，也是第三阶段的起点 **/
    int riseBaseY;
    /** 第一阶段 y 的上移步长 **/
    int yStep;
    /** 起始 y 值的 6/7，作为第二阶段的起点 y **/
    int midY;
    /** 第二阶段 x 的总增量 **/
    int xDelta;
    /** 第三阶段 x 的偏移量（带方向） **/
    int swayOffset;
    /** 第三阶段继续向上移动的距离 **/
    int riseHeight;
    /** 第二阶段的 y 起点 **/
    int swayBaseY;
    /** 起点 x 坐标 **/
    int startX;
    /** 第一阶段终点 x 坐标 **/
    int targetX;
    /** 起点与终点 x 的差值 **/
    int deltaX;
    /** 摆动的开始 x 点 **/
    int swayStartX;
    /** 摆动的终点 x 坐标 **/
    int swayTargetX;
    /** 是否向右摆动 **/
    boolean swayRight;
    /** 起始 y 值 **/
    int startY;

    public PraiseAnimation() {}
}
