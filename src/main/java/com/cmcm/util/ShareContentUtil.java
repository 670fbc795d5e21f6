/*
 * Share captions for own live, watched live, watched replay, own replay, screen recording and
 * voice-anchor sharing. Each getter reads the "share_txt" section of the cloud config under its
 * own key. The first five pass a bundled string resource as the default value, while
 * getShareTextByKey and getVoiceAnchorShareText pass an empty string.
 */
package com.cmcm.util;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

public class ShareContentUtil {
    public static String getSelfLiveShareText(){
        // The localized resource is read first so that it can serve as the default for the cloud
        // lookup on the next line.
        String txt = BloodEyeApplication.getInstance().getString(R.string.share_info_from_self_live);
        txt = CloudConfigExtra.getStringValue(2, "share_txt", "share_1", txt);
        return txt;
    }

    public static String getWatchLiveShareText(){
        String txt = BloodEyeApplication.getInstance().getString(R.string.share_info_from_watch_live);
        txt = CloudConfigExtra.getStringValue(2, "share_txt", "share_3", txt);
        return txt;
    }

    public static String getWatchReplayShareText(){
        String txt = BloodEyeApplication.getInstance().getString(R.string.share_info_from_watch_replay);
        txt = CloudConfigExtra.getStringValue(2, "share_txt", "share_4", txt);
        return txt;
    }

    public static String getSelfReplayShareText(){
        String txt = BloodEyeApplication.getInstance().getString(R.string.share_info_from_self_replay);
        txt = CloudConfigExtra.getStringValue(2, "share_txt", "share_2", txt);
        return txt;
    }

    public static String getScreenRecordShareText(){
        String txt = BloodEyeApplication.getInstance().getString(R.string.screen_record_share);
        txt = CloudConfigExtra.getStringValue(2, "share_txt", "share_5", txt);
        return txt;
    }

    /**
     * Callers get no bundled text for an arbitrary key, only the empty-string default.
     */
    public static String getShareTextByKey(String key){
        return CloudConfigExtra.getStringValue(2, "share_txt", key, "");
    }

    public static String getVoiceAnchorShareText(){
        return CloudConfigExtra.getStringValue(2, "share_txt", "voiceanchor", "");
    }
}
