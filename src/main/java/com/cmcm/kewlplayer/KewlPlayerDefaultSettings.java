/*
 * One shared, eagerly created settings object whose empty pixel format leaves the player on its
 * default format.
 */
package com.cmcm.kewlplayer;

public class KewlPlayerDefaultSettings implements IKewlPlayerSettings {
    private static final KewlPlayerDefaultSettings instance = new KewlPlayerDefaultSettings();

    public static KewlPlayerDefaultSettings getInstance() {
        return instance;
    }

    @Override
    public String getPixelFormat() {
        return "";
    }
}
