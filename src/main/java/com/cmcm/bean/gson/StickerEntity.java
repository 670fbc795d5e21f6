/*
 * A sticker list entry with download and unzip paths. Its status uses the int STATE_ codes, where
 * VideoPosterEditBean uses string states.
 */
package com.cmcm.bean.gson;

public class StickerEntity {

    public static final int STATE_IDLE = 1;
    public static final int STATE_DOWNLOADING = 15;
    public static final int STATE_UNZIP_SUCCESS = 2;
    public static final int STATE_UNZIP_ERROR = 4;
    public static final int STATE_DOWNLOAD_ERROR = 8;

    public String url;
    public String index;
    public String name;
    public int length;
    public String level;
    public String image;
    public String author;
    public int score;
    public String link;
    /**
     * A new entity starts as STATE_IDLE (1) rather than 0.
     */
    public int status = STATE_IDLE;
    public String unZipPath;
    public String zipPath;

}
