package com.cmcm.shortvideo.presenter;

/**
 * An upload slot handed out by the server: the upload token and id of a file, its address once
 * uploaded, and which file it is for (type: video, image, titlecover, musiccover, newvideo,
 * newimage).
 */
public class TokenBO {

    public String token;
    public String vid;
    public String url;
    public String type;
}
