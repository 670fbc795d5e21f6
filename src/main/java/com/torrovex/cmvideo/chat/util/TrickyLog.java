/*
 * Offers one static trace method whose body is empty, so calls do nothing.
 */
package com.torrovex.cmvideo.chat.util;

public class TrickyLog {
    public static void trace() {
    }
}
