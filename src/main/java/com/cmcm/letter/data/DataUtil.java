/*
 * Writes debug log lines for messages and user info under the "_data" tag. Nothing is logged
 * unless CommonConflict.isDebug is set.
 */
package com.cmcm.letter.data;

import com.cmcm.shorts.utils.CommonConflict;
import com.ralviria.recordlib.service.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtil {

    public static void logMessage(String where, BaseMessage msg) {
        if (CommonConflict.isDebug) {
            Date date = new Date(msg.msgLocalTime);
            // msgLocalTime is shown with a year-month-day hour-minute-second pattern that uses
            // Chinese unit characters.
            SimpleDateFormat myFmt=new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
            String time = myFmt.format(date);
            LogHelper.d("_data", String.format("[%s] msg[%s] time[%s] userId[%s]", where, msg.msgText, time, msg.friendId));
        }
    }

    public static void logUserInfo(String where, UserInfo userInfo) {
        if (CommonConflict.isDebug) {
            // For a null userInfo, only the where label is logged.
            LogHelper.d("_data", userInfo != null ? String.format("[%s] userId[%s] nickName[%s] sex[%d] icon[%s] follow[%d]", where, userInfo.userId, userInfo.userNickName, userInfo.userSex, userInfo.icon, userInfo.followStatus) :
                    where);
        }
    }
}
