/*
 * Wraps one int page position in a private field set by the constructor.
 */
package com.torrovex.cmvideo.chat.emoji.pageindicator.event;

public class ViewPagerSelectedEvent {
    private int position;

    public ViewPagerSelectedEvent(int position) {
        this.position = position;
    }
}
