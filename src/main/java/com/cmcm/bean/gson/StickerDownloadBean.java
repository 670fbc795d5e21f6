/*
 * A downloaded sticker record. Its string fields start as "" rather than null, and it carries two
 * int scores.
 */
package com.cmcm.bean.gson;

public class StickerDownloadBean {

    public String guideMp3Path = "";
    public String name = "";
    public String url = "";
    public String unZipPath = "";
    public String zipPath = "";
    public String state = "";
    public String musicPath = "";
    public String index = "";

    public int score;
    public int finalScore;
}
