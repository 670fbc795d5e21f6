/*
 * Sends one short-video report by putting the five string fields into a ShortVideoReportMessage
 * and queuing it on HttpManager. There is no callback, so the outcome is never seen here.
 */
package com.cmcm.dynamic.presenter;

import com.cm.common.http.HttpManager;
import com.cmcm.dynamic.model.ShortVideoReportMessage;

public class ShortVideoReporter {
    public static void reportShortVideo(String type, String sid, String followersCount, String vid, String duration) {
        ShortVideoReportMessage shortVideoReportMessage = new ShortVideoReportMessage(type, sid, followersCount, vid, duration);
        HttpManager.getInstance().add(shortVideoReportMessage);
    }
}
