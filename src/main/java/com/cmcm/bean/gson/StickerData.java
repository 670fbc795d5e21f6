/*
 * One page of sticker entities plus a hasnext value.
 */
package com.cmcm.bean.gson;

import java.util.ArrayList;

public class StickerData {
    public int hasnext;
    public ArrayList<StickerEntity> list;
}
