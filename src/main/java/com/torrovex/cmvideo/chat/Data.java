/*
 * Creates one instance eagerly at class load, behind a private constructor, with version starting
 * at 1.
 */
package com.torrovex.cmvideo.chat;

public class Data {
    private int version = 1;
    private static Data instance = new Data();
    private Data() { }
}
