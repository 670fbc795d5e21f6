/*
 * Version checks for letter messages. The static fields hold this client's versions: LetterUtil
 * stamps version and miniVersion onto outgoing messages, and incoming minimum versions are
 * compared against protocolVersion. isChatInfoSupported combines a protocol check, a fixed list of
 * sender ids with types 1 to 7, and a subtype check of the payload for types 6 and 7.
 */
package com.cmcm.letter.util;

import android.text.TextUtils;

import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.view.chat.LetterChatInfo;

/**
 * 对于版本相关的解析统一这个帮助
 */
public class LetterVersionUtil {

    /**
     * Incoming miniversion values are checked against this, not against miniVersion below.
     */
    public static int protocolVersion = 1;

    /**
     * Both are written onto every message built by LetterUtil.
     */
    public static int version = 1;
    public static int miniVersion = 1;


    /**
     * With version 1, a minimum of 1 passes and 2 fails.
     */
    public static boolean isVersionAtLeast(int minVersion) {
        if (version >= minVersion) {
            return true;
        }
        return false;
    }

    /**
     * Compares the message's miniversion with protocolVersion, despite this method's name.
     */
    public static boolean isMiniVersionOk(LetterSysMsgContent sm) {
        return isProtocolAtLeast(sm.miniversion);
    }

    public static boolean isProtocolAtLeast(int ver) {
        if (protocolVersion >= ver) {
            return true;
        }
        return false;
    }

    /**
     * 是否支持发送来源
     */
    public static boolean isSupportedSource(String source, int type) {
        // The source must equal one of the four strings exactly, so null never matches, and the
        // type must be 1 to 7, e.g. source "1" with type 7 passes, with type 0 it fails.
        return (TextUtils.equals(source, "1")
                || TextUtils.equals(source, "790648249609879552")
                || TextUtils.equals(source, "790643910363185152")
                || TextUtils.equals(source, "790647015033274368")
        ) && (type > 0 && type <= 7);
    }

    /**
     * 会话信息内容是否支持显示
     **/
    public static boolean isChatInfoSupported(LetterChatInfo chatInfo) {
        // A null chat info is treated as unsupported.
        if (null == chatInfo) {
            return false;
        }

        boolean miniversionIsOk = isProtocolAtLeast(chatInfo.miniversion);
        boolean isSouceAndTypeSuuported = isSupportedSource(chatInfo.sid, chatInfo.type);

        if (miniversionIsOk && isSouceAndTypeSuuported) {
            // Types 6 and 7 also need their payload present, with a subtype (type) that the matching
            // type class accepts.
            if (chatInfo.type == 6) {
                if (null == chatInfo.mRectImageAndText) {
                    return false;
                }
                return isRectImageText(chatInfo.mRectImageAndText.type);
            }
            if (chatInfo.type == 7) {
                if (null == chatInfo.mRoundImageAndText) {
                    return false;
                }
                return isRoundImageText(chatInfo.mRoundImageAndText.type);
            }
            // Types 1 to 5 need nothing beyond the version and source checks.
            return true;
        }

        return false;
    }

    /**
     * 是否支持次系统消息
     */
    public static boolean isSysImageText(int type) {
        return LetterSysMsgContent.TypeSystemImageText.isImageTextType(type);
    }

    /**
     * 是否支持次系统消息
     */
    public static boolean isRectImageText(int type) {
        return LetterSysMsgContent.TypeSystemRectImageAndText.isRectImageTextType(type);
    }

    public static boolean isRoundImageText(int type) {
        return LetterSysMsgContent.TypeSystemRoundImageAndText.isRoundImageTextType(type);
    }

    /**
     * 是否支持次的类型消息
     *
     * @param category 会话类型
     * @param type     消息类型
     */
    public static boolean isMsgSupported(int category, int type) {
        // Category 1 checks private letter types, 4 checks group types, and any other category is
        // unsupported.
        if (category == 1) {
            return LetterMsg.isLetterType(type);
        }
        if (category == 4) {
            return GroupMsg.isGroupType(type);
        }
        return false;
    }
}
