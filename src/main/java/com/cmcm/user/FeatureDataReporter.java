/*
 * Reports a feature by wrapping the value, video info, caller ID and caller info in a
 * FeatureReportMessage and adding it to the shared HttpManager instance.
 */
package com.cmcm.user;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.user.message.FeatureReportMessage;

public class FeatureDataReporter {

    public static void reportFeature(String featureValue, VideoDataInfo info,String callerID,VideoDataInfo callerInfo) {
        FeatureReportMessage featureMessage = new FeatureReportMessage(featureValue,info,callerID,callerInfo);

		HttpManager.getInstance().add(featureMessage);
	}

}
