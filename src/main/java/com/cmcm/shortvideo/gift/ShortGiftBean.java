package com.cmcm.shortvideo.gift;

/**
 * A gift that can be sent on a short video (from the gift list), or one that was sent (with its
 * sender in user/sender and how many times it was sent in a row in count).
 */
public class ShortGiftBean {

    public String id;
    public String name;
    public String gold;
    public String status;
    public String img;
    public String order;
    public String effect;
    public String country;
    public String sticker;
    public String rain;
    public String level;
    public String ver;
    public String type;
    public String animationType;
    public String countryCode;
    public int num;
    public ShortGiftTopBean user;
    public ShortGiftTopBean sender;
    public int count = 1;
}
