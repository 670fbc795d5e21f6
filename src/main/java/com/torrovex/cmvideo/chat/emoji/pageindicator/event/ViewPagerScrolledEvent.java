/*
 * Bundles one pager scroll step: page position, fractional offset, pixel offset and a two-value
 * direction. The constructor copies all four into private fields, and the enum has no neutral
 * value.
 */
package com.torrovex.cmvideo.chat.emoji.pageindicator.event;

public class ViewPagerScrolledEvent {
    private int position;
    private float positionOffset;
    private int positionOffsetPixels;
    private ScrollDirection direction;

    public ViewPagerScrolledEvent(int position, float positionOffset, int
            positionOffsetPixels, ScrollDirection direction) {
        this.position = position;
        this.positionOffset = positionOffset;
        this.positionOffsetPixels = positionOffsetPixels;
        this.direction = direction;
    }

    public enum ScrollDirection {

        TO_RIGHT,
        TO_LEFT
    }
}
