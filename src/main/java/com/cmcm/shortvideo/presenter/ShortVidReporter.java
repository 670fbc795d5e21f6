/*
 * Static helpers that send short-video analytics: a watch event queued on HttpManager as a
 * ShortVidWatchMsg, show and click events sent as BaseTracerImpl reports, and a builder that
 * flattens a count map into parallel comma-separated key and value strings.
 */
package com.cmcm.shortvideo.presenter;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shortvideo.model.ShortVidWatchMsg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ShortVidReporter {
    public static void reportWatch(String vid, String creator, String video_id) {
        ShortVidWatchMsg msg = new ShortVidWatchMsg(vid, creator, video_id);
        HttpManager.getInstance().add(msg);
    }

        public static class ReportParams {
            public String keys;  // 格式: key1,key2,key3
            public String values;  // 格式: value1,value2,value3
        }

        /**
         * Returns null for a null or empty map. Otherwise keys and values are joined by commas in
         * the map's iteration order, so position n in each string belongs together; e.g. {a=1,
         * b=2} can give keys "a,b" and values "1,2". A null value is appended as the text null.
         */
        public static ReportParams buildReportParams(HashMap<String, Integer> map) {
            if (map == null) {
                return null;
            }

            if (map.isEmpty()) {
                return null;
            }

            ReportParams params = new ReportParams();
            Set<Map.Entry<String, Integer>> entries = map.entrySet();
            Iterator<Map.Entry<String, Integer>> iterator = entries.iterator();
            Map.Entry<String, Integer> entry;
            StringBuilder key_sb = new StringBuilder();
            StringBuilder value_sb = new StringBuilder();
            while (iterator.hasNext()) {
                entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                String key = entry.getKey();
                Integer value = entry.getValue();
                key_sb.append(key);
                value_sb.append(value);

                if (iterator.hasNext()) {
                    key_sb.append(",");
                    value_sb.append(",");
                }
            }
            params.keys = key_sb.toString();
            params.values = value_sb.toString();
            return params;
    }

    /**
     * Show events always carry source 2, while clicks take the source from the caller.
     */
    public static void reportShow() {
        new BaseTracerImpl("shorts_video_show")
                .put("source", 2)
                .report();
    }

    public static void reportClick(int source) {
        new BaseTracerImpl("shorts_video_click")
                .put("source", source)
                .report();
    }
}
