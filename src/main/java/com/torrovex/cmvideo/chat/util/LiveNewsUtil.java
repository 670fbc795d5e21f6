/*
 * Reads live-room news and announcement settings from cloud config. getNewsContents returns one
 * string per fixed key, with "no news" where a key is unset. getCloudAnnounces scans ten numbered
 * announcement slots and keeps those with real content. When none are configured, it falls back to
 * four built-in announcements taken from announceDelays and announceTextIds.
 */
package com.torrovex.cmvideo.chat.util;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.util.ArrayList;

public class LiveNewsUtil {
    private static final String[] newsKeys = new String[]{
            "live_news_content_1",
            "live_news_content_2",
            "live_news_content_3",
            "live_news_content_4",
            "live_news_content_5",
    };

    public static String[] getNewsContents() {
        String[] newsContents = new String[newsKeys.length];
        for (int i = 0; i < newsKeys.length; i++) {
            newsContents[i] = CloudConfigExtra.getString(2,
                    "live_news", newsKeys[i], "no news");
        }
        return newsContents;
    }

    // 没有后台配置时，默认生效的通告时间安排
    public static int[] announceDelays = new int[]{1, 10, 15, 30};
    /**
     * Parallel to announceDelays: entry i of both arrays forms fallback announcement i, so both
     * must keep at least four entries.
     */
    public static int[] announceTextIds = new int[]{R.string.annouce_0,
            R.string.annouce_1,
            R.string.annouce_2,
            R.string.annouce_3};

    public static ArrayList<CloudAnnounce> getCloudAnnounces() {
        ArrayList<CloudAnnounce> cloudAnnounces = new ArrayList<>();
        cloudAnnounces.clear();
        for (int i = 0; i < 10; i++) {
            CloudAnnounce cloudAnnounce = new CloudAnnounce();
            cloudAnnounce.delay = CloudConfigExtra.getInt(2,
                    "announce_msg", "delay_time_" + i, 0);
            cloudAnnounce.content = CloudConfigExtra.getString(2,
                    "announce_msg", "announce_content_" + i, "no news");
            cloudAnnounce.masterOnly = CloudConfigExtra.getBoolean(2,
                    "announce_msg", "is_master_only_" + i, true);
            cloudAnnounce.thirdOnly = CloudConfigExtra.getBoolean(2,
                    "announce_msg", "is_third_only_" + i, true);
            // A third-only announcement is always treated as master-only too, even if the config
            // sets is_master_only to false.
            if (cloudAnnounce.thirdOnly) {
                cloudAnnounce.masterOnly = true;
            }
            // "no news" is the default passed above, so a slot is skipped only when it has no
            // configured content. For example, with slots 0 and 3 set, the list holds those two in
            // slot order.
            if (!cloudAnnounce.content.equals("no news")) {
                cloudAnnounces.add(cloudAnnounce);
            }
        }

        if (cloudAnnounces.isEmpty()) {
            for (int i = 0; i < 4; i++) {
                CloudAnnounce cloudAnnounce = new CloudAnnounce();
                cloudAnnounce.delay = announceDelays[i];
                cloudAnnounce.content = BloodEyeApplication.getInstance().getString(announceTextIds[i]);

                // Fallback announcements are both master-only and third-only.
                cloudAnnounce.masterOnly = true;
                cloudAnnounce.thirdOnly = true;
                cloudAnnounces.add(cloudAnnounce);
            }
        }

        return cloudAnnounces;
    }

    public static class CloudAnnounce {
        public int delay = 0;
        public String content;

        public boolean thirdOnly = true;
        public boolean masterOnly = true;
    }
}
