/*
 * Base for list rows, each subclass returning one of the four TYPE constants.
 */
package com.meicam.nvcheez.music.bean;

public abstract class MusicBaseBean {
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_BLANK = 3;
    public static final int TYPE_SELECT = 4;

    public abstract int getType();
}
