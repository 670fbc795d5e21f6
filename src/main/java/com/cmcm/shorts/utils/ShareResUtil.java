/*
 * Holds a static lookup from share-target id to the icon, label and app package used to show that
 * target. buildShareResMap fills the shared resDataMap in place and returns that same map, so
 * every caller gets one instance, and repeated calls overwrite the same keys instead of adding
 * entries.
 */
package com.cmcm.shorts.utils;

import com.cmcm.shorts.R;

import java.util.HashMap;

public class ShareResUtil {
    /**
     * Starts empty; it holds no entries until buildShareResMap has run at least once.
     */
    public static HashMap<Integer, ShareResData> resDataMap = new HashMap<>();

    public static HashMap<Integer, ShareResData> buildShareResMap() {
        // An empty package name marks an entry with no app package listed here, as with copy link,
        // save or more.
        resDataMap.put(35, new ShareResData(35, R.drawable.share_video, R.string.share_video_name, ""));
        resDataMap.put(257, new ShareResData(257, R.drawable.share_twitters, R.string.twitter, ""));
        resDataMap.put(261, new ShareResData(261, R.drawable.share_snapchat, R.string.snapchat, "com.snapchat.android"));
        resDataMap.put(262, new ShareResData(262, R.drawable.share_instagram, R.string.instagram, "com.instagram.android"));
        // The only entry built with the five-argument constructor, so it is the only one carrying
        // a second package name in altPackageName.
        resDataMap.put(263, new ShareResData(263, R.drawable.share_skype, R.string.skype, "com.skype.polaris", "com.skype.raider"));
        resDataMap.put(264, new ShareResData(264, R.drawable.share_kiki, R.string.kik, "kik.android"));
        resDataMap.put(265, new ShareResData(265, R.drawable.share_messenger, R.string.messenger, "com.facebook.orca"));
        resDataMap.put(266, new ShareResData(266, R.drawable.share_pinterest, R.string.pinterest, "com.pinterest"));
        resDataMap.put(267, new ShareResData(267, R.drawable.share_whatsapp, R.string.whatsapp, "com.whatsapp"));
        resDataMap.put(268, new ShareResData(268, R.drawable.share_wechat, R.string.wechat, ""));
        resDataMap.put(269, new ShareResData(269, R.drawable.share_vk, R.string.vk, ""));
        resDataMap.put(260, new ShareResData(260, R.drawable.icon_share_line, R.string.line, "jp.naver.line.android"));
        resDataMap.put(30, new ShareResData(30, R.drawable.live_fam_share_ico, R.string.group, ""));
        resDataMap.put(259, new ShareResData(259, R.drawable.share_copy_link, R.string.share_dialog_copy_link, ""));
        resDataMap.put(28, new ShareResData(28, R.drawable.share_msg, R.string.message, ""));
        resDataMap.put(33, new ShareResData(33, R.drawable.share_youtube, R.string.share_youtube, ""));
        resDataMap.put(34, new ShareResData(34, R.drawable.share_muse_icon, R.string.share_mouse, ""));
        resDataMap.put(29, new ShareResData(29, R.drawable.share_more, R.string.share_more, ""));
        resDataMap.put(32, new ShareResData(32, R.drawable.share_down, R.string.save, ""));
        resDataMap.put(37, new ShareResData(37, R.drawable.share_zalo_icn, R.string.share_zalo, ""));
        return resDataMap;
    }

    /**
     * Holds one target's row; the no-argument constructor leaves the ids at 0 and both package
     * names null.
     */
    public static class ShareResData {
        public int id = 0;
        public String altPackageName;
        public int iconResId = 0;
        public String packageName;
        public int nameResId = 0;

        public ShareResData() {
        }

        /**
         * Delegates with altPackageName set to the empty string, so entries built this way start
         * with an empty, not null, alternate package.
         */
        public ShareResData(int id, int iconResId, int nameResId, String packageName) {
            this(id, iconResId, nameResId, packageName, "");
        }

        public ShareResData(int id, int iconResId, int nameResId, String packageName, String altPackageName) {
            this.id = id;
            this.iconResId = iconResId;
            this.nameResId = nameResId;
            this.packageName = packageName;
            this.altPackageName = altPackageName;
        }
    }
}
