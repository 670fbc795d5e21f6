/*
 * Holds constants for push messages. They are the app name from the application delegate, a parser
 * for the push type string, and the payload key names that the receiver and the notification
 * handler read.
 */
package com.torrovex.push;

import android.text.TextUtils;

import com.cm.common.runtime.ApplicationDelegate;

public class PushDefine {

    /**
     * This is read once when the class is first loaded, so later changes to the app name are not
     * seen here.
     */
    public static final String appId = ApplicationDelegate.getAppName();

    public static class MessageChannel {
    }

    public static class MessagePushType {
        /**
         * Null, empty and "0" all map to 1, and any other text is parsed as it is. So "3" gives 3,
         * and non-numeric text throws NumberFormatException.
         */
        public static int parseType(String value) {
            return !TextUtils.isEmpty(value) ?
                (value.equals("0") ? 1 : Integer.parseInt(value))
                : 1;
        }
    }

    public static class ResultPageType {

    }

    public static class MessageKey {
        public static String title = "title";
        public static String content = "content";
        public static String channel = "channel";
        public static String action = "action";
        public static String pushId = "pushid";
        public static String reportRatio = "report_ratio";
        public static String url = "url";
        public static String vid = "vid";
        public static String uid = "uid";
        public static String source = "source";
        public static String largeImgUrl = "large_img_url";
        public static String urlLargeImgCollapse = "url_large_img_collapse";
        public static String urlLargeImgExpand = "url_large_img_expand";
        public static String urlLeftSmallIcon = "url_left_small_icon";
        public static String urlImgRight = "url_img_right";
        public static String multLines = "mult_lines";
        public static String feedId = "feed_id";
        public static String eventType = "event_type";
        public static String unreadCount = "unread_count";
        public static String extra = "extra";
    }

}
