/*
 * Holds one public count that starts at 0.
 */
package com.torrovex.cmvideo.chat.request.param;

public class VideoPraiseCount {
    public int count = 0;
}
