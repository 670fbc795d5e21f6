/*
 * Holds one public int size, set by the constructor and still writable.
 */
package com.torrovex.cmvideo.chat.event;

public class DetailResizeEvent {
    public int size;

    public DetailResizeEvent(int size) {
        this.size = size;
    }
}
