/*
 * Plain data holder for check-in status: today's flag, streak length, maximum days and gift list.
 */
package com.cmcm.user.checkin.presenter.bo;

import java.util.List;

public class StatusBO {

    // 0：未签到 1：已签到
    public int checkedIn;

    // 连续签到天数
    public int continuousDays;

    public int maxDays;

    public List<GiftBO> gifts;

}
