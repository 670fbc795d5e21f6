package com.cmcm.dynamic.presenter.util;

import com.cm.kinfoc.BaseTracerImpl;

public class DynamicUtil {

    public static void reportVideoClick(String vid, int kid) {
        BaseTracerImpl base = new BaseTracerImpl("shorts_moments_con_cl");
        base.b("vid", vid);
        base.b("kid", kid);
        base.c();
    }

    public static void reportProfileVideoExposure(String vid, int kid, int source) {
        BaseTracerImpl base = new BaseTracerImpl("shorts_profileins_con");
        base.b("vid", vid);
        base.b("kid", kid);
        base.b("source", source);
        base.c();
    }
}
