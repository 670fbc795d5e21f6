package com.cm.show.pages.photo.camera.face;

/**
 * The layer that shows face stickers over the camera picture.
 */
public class FaceLayer {

    /** Told when a face sticker has finished showing. */
    public interface FaceShowCallback {
        void onFaceShowEnd(String faceName);
    }
}
