package com.cm.show.pages.photo.camera.face;

import java.util.ArrayList;

/** The sticker config answer: status 200 and msg "success" when data holds the list. */
public class StickerConfig {
    public int status;
    public String msg;
    public ArrayList<StickerBean> data;
}
