/*
 * Maps a numeric entry code to the source string for entering the editor, and holds a compile
 * bitrate cap.
 */
package com.meicam.nvcheez.config;

public class NvConfig {

    public static final String ENTER_EDIT_SOURCE_CAMERA = "camera";
    public static final String ENTER_EDIT_SOURCE_DUET = "duet";
    public static final String ENTER_EDIT_SOURCE_LIBRARY = "library";


    /**
     * 6000 * 1000 = 6,000,000.
     */
    public static final int BITRATE_MAX_COMPILE = 6000*1000;

    /**
     * A code and its negation give the same result: ±4098 gives library, ±4100 gives duet, and
     * ±4097, ±4099 and any other value give camera.
     */
    public static String getSourceFrom(int from){
        switch (from){
            case 4099:
            case -4099:
                return ENTER_EDIT_SOURCE_CAMERA;
            case 4098:
            case -4098:
                return ENTER_EDIT_SOURCE_LIBRARY;
            case 4100:
            case -4100:
                return ENTER_EDIT_SOURCE_DUET;
            case 4097:
            case -4097:
                return ENTER_EDIT_SOURCE_CAMERA;
            default:return ENTER_EDIT_SOURCE_CAMERA;
        }
    }
}
