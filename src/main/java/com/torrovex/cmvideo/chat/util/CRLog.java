package com.torrovex.cmvideo.chat.util;

/*
 * Log工具类
 */
public class CRLog {
    /**
     * Empty body; calling it has no effect.
     */
    public static void print() {}
}
