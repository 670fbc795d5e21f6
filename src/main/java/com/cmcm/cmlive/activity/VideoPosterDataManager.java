/*
 * A single shared object that holds the state of the poster being edited: its config, top and
 * bottom text, bitmap, path, pixel size and scale factors. reset clears the content fields but
 * leaves the size and scale values as they are.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.shortvideo.model.VideoPosterConfig;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.model.base.WrapText;

public class VideoPosterDataManager {
    VideoPosterConfig posterConfig;

    public WrapText topText;
    public WrapText bottomText;
    WrapBitmap bitmap;

    String posterPath;

    /** Size of the poster being edited, in pixels. */
    public int posterWidth;
    public int posterHeight;
    float scaleX = 1;
    float scaleY = 1;

    private VideoPosterDataManager() {

    }


    /**
     * The holder class is initialised on the first getInstance call, which creates the one
     * instance.
     */
    static final class SingletonHolder {
        public static VideoPosterDataManager INSTANCE = new VideoPosterDataManager();
    }

    public static VideoPosterDataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * posterPath is reset to an empty string rather than null.
     */
    public final void reset() {
        posterConfig = null;
        bitmap = null;
        topText = null;
        bottomText = null;
        posterPath = "";
    }
}
