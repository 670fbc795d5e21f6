/*
 * Holds the fixed per-type settings that NotifiShowManager relies on: the NotiTypeConfig table of
 * id ranges and slot limits, the initial per-type lists, the cloud setting for how chat messages
 * are grouped, and the Android notification channels. Message types are plain ints.
 * getNotiTypeConfig maps a type to its table row, getChannelId maps it to a channel id, and
 * createNotificationChannels registers those same ids with the system on Android 8.0 and later.
 * Every method is static and none keeps state.
 */
package com.torrovex.push.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotiShowConfig {

    /**
     * Types 6, 8 and 10, and any other unlisted value, fall back to GCM_MSG, so they share its
     * three ids 1000 to 1002 in NotifiShowManager.
     */
    public static NotiTypeConfig getNotiTypeConfig(int type) {
        if (type == 0) {
            return NotiTypeConfig.GCM_MSG;
        } else if (type == 1) {
            return NotiTypeConfig.LETTER_SYSTEM_MSG;
        } else if (type == 2) {
            return NotiTypeConfig.LETTER_CHAT_MSG;
        } else if (type == 3) {
            return NotiTypeConfig.LOCAL_MSG;
        } else if (type == 4) {
            return NotiTypeConfig.LETTER_GROUP_MSG;
        } else if (type == 5) {
            return NotiTypeConfig.LETTER_GROUP_MANAGER_MSG;
        } else if (type == 7) {
            return NotiTypeConfig.GCM_SHORT_VIDEO_MSG;
        } else if(type == 9) {
            return NotiTypeConfig.IM_MSG;
        }
        return NotiTypeConfig.GCM_MSG;
    }
    /**
     * Only a null map is filled; a non-null map comes back as is. Keys 0, 1, 2, 3, 4, 7 and 9 get
     * empty lists, while type 5 and any other type get theirs on first use in NotifiShowManager.
     */
    public static Map<Integer,ArrayList<NotifiShowManager.NotiCommInfo>> ensureDefaultMap(Map<Integer,ArrayList<NotifiShowManager.NotiCommInfo>> map){
        if(map == null){
            map = new HashMap<>();
            map.put(0,new ArrayList<NotifiShowManager.NotiCommInfo>());
            map.put(1,new ArrayList<NotifiShowManager.NotiCommInfo>());
            map.put(2,new ArrayList<NotifiShowManager.NotiCommInfo>());
            map.put(3,new ArrayList<NotifiShowManager.NotiCommInfo>());
            map.put(4,new ArrayList<NotifiShowManager.NotiCommInfo>());
            map.put(7,new ArrayList<NotifiShowManager.NotiCommInfo>());
            map.put(9,new ArrayList<NotifiShowManager.NotiCommInfo>());
        }
        return map;
    }

    /**
     * Each row gives type, slot limit, first id and highest id, in that order. For example,
     * GCM_MSG keeps at most 3 entries and hands out ids from 1000, and NotifiShowManager counts an
     * id as its own only from 1000 to 1002 inclusive.
     */
    public enum NotiTypeConfig {
        GCM_MSG(0, 3, 1000, 1002),
        GCM_SHORT_VIDEO_MSG(7, 3, 1100, 1102),
        LETTER_SYSTEM_MSG(1, 100, 2000, 2099),
        LETTER_CHAT_MSG(2, 100, 3003, 3102),
        LOCAL_MSG(3, 100, 4003, 4102),
        LETTER_GROUP_MSG(4, 100, 5000, 5099),
        LETTER_GROUP_MANAGER_MSG(5, 100, 6000, 6099),
        IM_MSG(9, 100, 8000, 8099);

        private int type; //消息类型
        /**
         * First id tried by findAvailableNotiId; candidate ids run from startIndex to startIndex
         * plus maxNum minus 1.
         */
        int startIndex;
        /**
         * Number of entries a type's list may hold before NotifiShowManager starts recycling the
         * oldest entry's id.
         */
        int maxNum;
        /**
         * Inclusive upper bound checked by NotifiShowManager.isIdInRange.
         */
        int maxValue;
        NotiTypeConfig(int type, int maxTotal, int start, int maxValue){
            this.type = type;
            this.maxNum = maxTotal;
            this.startIndex = start;
            this.maxValue = maxValue;
        }
    }

    //配置多人消息的显示方式
    public static int getInboxBarConfig() {
        // Reads an int from cloud config under "inbox"/"bar", with 1 when it is unset.
        // NotifiShowManager treats 0 as one notification per chat sender and 1 as one shared chat
        // notification; any other value gives chat requests an empty info.
        return CloudConfigExtra.getIntValue(Integer.valueOf(2), "inbox","bar", 1);
    }

    /**
     * These ids match the ones registered in createNotificationChannels; a type outside 0 to 10
     * leaves the id empty.
     */
    public static String getChannelId(int type) {
        String channelId = "";
        switch (type) {
            case 0:
                channelId = "channle_0";
                break;
            case 1:
                channelId = "channle_1";
                break;
            case 2:
                channelId = "channle_2";
                break;
            case 3:
                channelId = "channle_3";
                break;
            case 4:
                channelId = "channle_4";
                break;
            case 5:
                channelId = "channle_5";
                break;
            case 6:
                channelId = "channle_6";
                break;
            case 7:
                channelId = "channle_7";
                break;
            case 8:
                channelId = "channle_8";
                break;
            case 9:
                channelId = "channle_9";
                break;
            case 10:
                channelId = "channle_10";
                break;
        }
        return channelId;
    }

    public static void createNotificationChannels(Context context) {
        // NotificationChannel exists only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(createChannel("channle_0", "关系链推送"));
        channels.add(createChannel("channle_1", "系统消息"));
        channels.add(createChannel("channle_2", "聊天消息"));
        channels.add(createChannel("channle_3", "本地"));
        channels.add(createChannel("channle_4", "群组聊天"));
        channels.add(createChannel("channle_5", "群组管理消息"));
        channels.add(createChannel("channle_6", "本地push"));
        channels.add(createChannel("channle_7", "短视频关系链推送"));
        channels.add(createChannel("channle_8", "本地trivia消息"));
        channels.add(createChannel("channle_9", "IM私信消息"));
        channels.add(createChannel("channle_10", "本地签到消息"));
        // If getSystemService returns null, no channels are registered.
        if (notificationManager != null) {
            notificationManager.createNotificationChannels(channels);
        }
    }

    @SuppressLint("WrongConstant")
    @NonNull
    private static NotificationChannel createChannel(String id, String title) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This branch runs only on API 26 and later, so the condition is always true here and
            // every channel gets IMPORTANCE_HIGH.
            int importance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(id, title, importance);
        }
        return channel;
    }

}
