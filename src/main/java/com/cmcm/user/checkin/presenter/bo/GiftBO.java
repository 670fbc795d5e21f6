/*
 * Plain data holder for one gift: its name, type, count and expiry time.
 */
package com.cmcm.user.checkin.presenter.bo;

public class GiftBO {

    public String giftName;

    public int giftType;

    public int giftCount;

    public long expireTime;
}
