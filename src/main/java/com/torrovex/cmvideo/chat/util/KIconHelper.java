/*
 * Holds only an empty nested Callback interface; the outer class has no members.
 */
package com.torrovex.cmvideo.chat.util;

public class KIconHelper {
    public interface Callback {
    }
}
