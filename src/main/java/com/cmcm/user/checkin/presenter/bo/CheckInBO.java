package com.cmcm.user.checkin.presenter.bo;

/**
 * Result of one check-in. The activity copies continuousDays and checkedIn from it into its
 * StatusBO.
 */
public class CheckInBO {

    // 0：未签到 1：已签到
    public int checkedIn;

    // 签到后连续签到天数
    public int continuousDays;

    public int rewardDay;

    // 奖励币数量
    public int coinReward;

    public int bonusType;

    // 0：未达到 1：已达到
    public int limitReached;

}
