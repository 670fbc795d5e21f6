/*
 * Holds a copy of the given video info, or leaves videoInfo null when none is given.
 */
package com.cmcm.user.shop;

import com.cmcm.cmlive.activity.VideoDataInfo;

public class TGBundle {
    public VideoDataInfo videoInfo;
    public TGBundle(VideoDataInfo videoDataInfo){
        if(videoDataInfo!=null){
            videoInfo = videoDataInfo.copy();
        }
    }
}
