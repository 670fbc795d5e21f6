/*
 * Mutable sticker state: an optional bitmap, a download state from the TYPE_ constants that starts
 * at TYPE_UNDOWNLOAD, and progress starting at 0.
 */
package com.meicam.nvcheez.capture;

import android.graphics.Bitmap;

public class FaceStickerItem {

    public final static int TYPE_UNKNOWN            = -1;
    public final static int TYPE_UNDOWNLOAD         = 0;
    public final static int TYPE_DOWNLOADING        = 1;
    public final static int TYPE_DOWNLOADED         = 2;
    public final static int TYPE_DOWNLOADFAILED     = 3;

    public Bitmap bitmap = null;
    public int    downloadType = TYPE_UNDOWNLOAD;
    public int    progress;
}
