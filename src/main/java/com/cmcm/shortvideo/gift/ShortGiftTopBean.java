package com.cmcm.shortvideo.gift;

/**
 * A user who sent gifts on a short video, as shown in the video's top senders.
 */
public class ShortGiftTopBean {

    public String level;
    public String uid;
    public String nickname;
    public String face;
    public String sex;
    public String isVerified;
    public String rank;
    public String cost;
}
