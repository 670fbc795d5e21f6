package com.cmcm.notification;

/**
 * The account's push switches as the server reports them; 1 means that kind of push is off.
 */
public class NotifiSettingBO {

    public int followOff;
    public int userOff;
    public int greetOff;
    public int pushOff;
}
