/*
 * Tracks how one pose is being matched: the pose, its index, a status from the STATE_ constants
 * below, the scores, the last detected human action and the time of the successful match.
 */
package com.cmcm.bodydance.msg.bean;

import com.cmcm.bodydance.utils.STHumanAction;

import java.util.List;

public class BodyDanceMatchBean {

    public BodyDanceBean.Pose bean;//正向动作
    public int index;
    public int status;//状态 1：匹配 2，完成，3，暂停
    public List<Double> socre;
    public STHumanAction lastAction;
    public long matchSuccessTime;

    public static final int STATE_MATCHED = 1;
    public static final int STATE_FINISH = 2;
    public static final int STATE_PAUSE = 3;
}
