package com.cmcm.user.ad.presenter.bo;

/**
 * imageUrl defaults to empty, not null; clickable defaults to false.
 */
public class StartAdBO {
    public String imageUrl = "";
    public int adType;
    public int duration;
    public int position;
    public long startTime;
    public boolean clickable = false;
}
