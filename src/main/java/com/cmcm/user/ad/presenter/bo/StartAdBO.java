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
    /** From the ad-watch reply (AdWatchMessage): ads left to watch today, */
    public int count;
    /** the wait in seconds before the next one may be watched (CountDownToast counts it down), */
    public long time;
    /** the token the watch is reported with ("" when none), */
    public String adToken = "";
    /** whether the watch pays nothing now, and the experience and stars it pays. */
    public boolean noMoney;
    public int experience;
    public int star;
}
