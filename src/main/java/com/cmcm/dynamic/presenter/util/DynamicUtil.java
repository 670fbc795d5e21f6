/*
 * Sends two analytics events. Each method names a tracer event, puts the video id and kid (plus
 * source for profile exposure), then reports it.
 */
package com.cmcm.dynamic.presenter.util;

import com.cm.kinfoc.BaseTracerImpl;

public class DynamicUtil {

    public static void reportVideoClick(String vid, int kid) {
        BaseTracerImpl base = new BaseTracerImpl("shorts_moments_con_cl");
        base.put("vid", vid);
        base.put("kid", kid);
        base.report();
    }

    public static void reportProfileVideoExposure(String vid, int kid, int source) {
        BaseTracerImpl base = new BaseTracerImpl("shorts_profileins_con");
        base.put("vid", vid);
        base.put("kid", kid);
        base.put("source", source);
        base.report();
    }
}
