/*
 * Holds the launch parameters for a publish screen as a Serializable value. create() is the only
 * way shown to fill it: it takes the caller's source type, ids, tag and model path and fixes every
 * other field to a default.
 */
package com.cmcm.cmlive.activity.model;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;

import java.io.Serializable;

public class PublishLaunchInfo implements Serializable {
    private int from;
    private int sourceFrom;
    private String source;
    private String taskId;

    private String draftId;
    private String videoTag;
    private String publishModelPath;
    private int resultCode;

    private AddActRes addActRes;
    private SongSelectFra.MusicInfo musicInfo;
    private boolean isSdk;
    private boolean isFromLibrary;

    public static PublishLaunchInfo create(int fromType, String source, String taskId,
                                           String newDraftId, String videoTag, String publishModelPath) {
        PublishLaunchInfo val;
        val = new PublishLaunchInfo();
        // from is always 0 while fromType goes to sourceFrom. resultCode starts at -1, isSdk is
        // true, isFromLibrary is false, and no activity resource or music info is attached.
        val.from = 0;
        val.sourceFrom = fromType;
        val.resultCode = -1;
        val.isSdk = true;
        val.isFromLibrary = false;
        val.source = source;
        val.taskId = taskId;
        val.draftId = newDraftId;
        val.videoTag = videoTag;
        val.publishModelPath = publishModelPath;
        val.addActRes = null;
        val.musicInfo = null;

        return val;
    }
}
