package com.cm.show.pages.photo.camera.face;

/**
 * One entry of a sticker's "layout2" file, as StickerManager.loadLayout reads it with Gson.
 */
public class LayoutItem {
}
