/*
 * Maps integer endpoint event codes 0 to 8 to named constants. Each constant carries its code and
 * a short label, which toString returns.
 */
package com.cmcm.qavsdk.utils;

public enum EndPointEvent {
    UNKNOWN(0,"UnknownEvent"),
    ENTER_ROOM(1,"EnterRoom"),
    EXIT_ROOM(2,"ExitRoom"),
    CAMERA_VIDEO_ON(3,"CameraVideoOn"),
    CAMERA_VIDEO_OFF(4,"CameraVideoOff"),
    AUDIO_ON(5,"AudioOn"),
    AUDIO_OFF(6,"AudioOff"),
    SCREEN_VIDEO_ON(7,"ScreenVideoOn"),
    SCREEN_VIDEO_OFF(8,"ScreenVideoOff");

	int    mValue;
    String mDesc;

    EndPointEvent(int value, String desc){
        mValue = value;
        mDesc = desc;
    }

	/**
	 * Any code outside 1 to 8, including 0 and negatives, resolves to UNKNOWN. mValue is never
	 * consulted here, so the switch must be kept in step with the constants.
	 */
	public static EndPointEvent fromValue(int value){
        switch (value){
            case 1: return ENTER_ROOM;
            case 2: return EXIT_ROOM;
            case 3: return CAMERA_VIDEO_ON;
            case 4: return CAMERA_VIDEO_OFF;
            case 5: return AUDIO_ON;
            case 6: return AUDIO_OFF;
            case 7: return SCREEN_VIDEO_ON;
            case 8: return SCREEN_VIDEO_OFF;
            default: return UNKNOWN;    
        }
    }

    @Override
    public final String toString(){
        return mDesc;
    }
}
