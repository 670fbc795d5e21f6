/*
 * Placeholder row carrying no data, reported as TYPE_BLANK for list layouts.
 */
package com.meicam.nvcheez.music.bean;

public class MusicBlankBean extends MusicBaseBean {
    @Override
    public int getType() {
        return TYPE_BLANK;
    }
}
