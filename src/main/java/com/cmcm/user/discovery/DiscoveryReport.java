package com.cmcm.user.discovery;

import com.cm.kinfoc.BaseTracerImpl;

/**
 * 发现视频列表统计Report
 */

public class DiscoveryReport {

    /**
     * @param vid 视频id
     * @param source 1 显示排名的列表；2 其他列表
     * @param action 1 展现；2 点击
     * @param pos 活动id
     */
    public static void reportAction(String vid, int source, int action, int pos) {
        // Each call sends one event. The callers in DiscoveryDetailsCard always pass 0 as the
        // activity id.
        new BaseTracerImpl("shorts_discover_videolist")
                .put("videoid", vid)
                .put("source", source)
                .put("action", action).put("activityid", pos).report();
    }


}
