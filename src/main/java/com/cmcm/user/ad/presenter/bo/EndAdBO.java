/*
 * Holds the server's reply to ending an ad watch, which the after-recharge dialog displays.
 */
package com.cmcm.user.ad.presenter.bo;

public class EndAdBO {
    public int status = 0;
    public String message = "";
    // 观看广告后获取的虚拟币数
    public int coins = 0;
    // 今日剩余的观看次数
    public int chances = 0;
    public int duration = 0;
}
