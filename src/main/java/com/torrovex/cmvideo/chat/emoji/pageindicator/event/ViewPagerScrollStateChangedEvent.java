/*
 * Wraps one int state in a private field set by the constructor.
 */
package com.torrovex.cmvideo.chat.emoji.pageindicator.event;

public class ViewPagerScrollStateChangedEvent {
    private int state;

    public ViewPagerScrollStateChangedEvent(int state) {
        this.state = state;
    }
}
