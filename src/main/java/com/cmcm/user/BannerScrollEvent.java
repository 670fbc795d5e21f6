/*
 * Holds a banner position as a plain event value.
 */
package com.cmcm.user;

public class BannerScrollEvent {

    public int position = 0;

    public BannerScrollEvent(int position) {
        this.position = position;
    }
}
