/*
 * Serializable reply bean for the music list, exposing an online count and a countdown through
 * getters.
 */
package com.cmcm.milliondance.msg.bean;

import java.io.Serializable;

public class MillionDanceMusicListBean implements Serializable {
    private long onlineNum;
    private long countDown;

    public long getCountDown() {
        return countDown;
    }

    public long getOnlineNum() {
        return onlineNum;
    }
}
