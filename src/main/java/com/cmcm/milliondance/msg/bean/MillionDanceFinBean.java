/*
 * Read-only, serializable holder for three round counters filled from a server reply: online
 * users, round participants and rewarded participants.
 */
package com.cmcm.milliondance.msg.bean;

import java.io.Serializable;

/**
 * 公告
 */

public class MillionDanceFinBean implements Serializable {
    private long online;//在线人数
    private long all;//本轮游戏参与人数
    private long award;//本轮游戏奖励人数

    public long getOnline() {
        return online;
    }

    public long getAll() {
        return all;
    }

    public long getAward() {
        return award;
    }
}
