/*
 * Helpers for the letter system. shouldDeliver decides whether an incoming system message reaches
 * users: type 8 is queued as a background data job instead, and type 2 can be held back by a cloud
 * switch. The two builders create outgoing private and group messages stamped with the current
 * account's profile, the local time and LetterVersionUtil's versions. They split message types on
 * the 0x100000 bit: private types must have it clear, group types must have it set.
 */
package com.cmcm.letter.util;

import android.content.Intent;

import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.ListResultReceiver;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.CloudConfigDefine;

import java.util.List;

/**
 * 私信系统帮助类
 */
public class LetterUtil {

    /**
     * 系统消息根据不同类别进行筛选发送
     * NOTE: 返回false表示消息不能送达用户，true表示可以送达用户
     */
    public static boolean shouldDeliver(LetterSysMsgContent msg) {
        // Type 8 content becomes a request of type 35 for DataJobIntentService, with results going
        // back to DataController; returning false makes dispatchSysLetter stop before any receiver
        // sees it.
        if (msg.type == 8) {
            // 类型8的消息交给数据服务处理，不投递
            DataController controller = DataController.getInstance();
            String content = msg.content;
            Intent intent = new Intent();
            intent.setClass(controller.context, DataJobIntentService.class);
            intent.putExtra("request_param", content);
            intent.putExtra("result_call_back", new ListResultReceiver(controller));
            intent.putExtra("request_type", 35);
            DataJobIntentService.enqueue(controller.context, intent);
            return false;
        }
        // Type 2 may be blocked by cloud config; every other type is delivered.
        if (msg.type == 2) {
            return isCloudAllowed(msg);
        }
        return true;
    }

    /**
     * A null message or unparsable extra gives true. The first non-null skip info of type 13
     * decides via the PayPal switch, and a list without one gives true.
     */
    private static boolean isCloudAllowed(LetterSysMsgContent msg) {
        if (msg == null) return true;

        List<LetterChatInfo.SysSkipInfo> infos = LetterChatInfo.parseSysSkipInfos(msg.extra);
        if (infos != null) {
            for (LetterChatInfo.SysSkipInfo info : infos) {
                if (info == null) continue;

                if (info.type == 13) {
                    return CloudConfigDefine.isPaypalEnabled();
                }
            }
        }
        return true;
    }

    /**
     * 创建一个LetterMsg
     */
    public static LetterMsg buildLetterMsg(int type, UserInfo info) throws IllegalArgumentException {
        AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
        LetterMsg msg;

        // Private types must have this bit clear, e.g. 14 passes, while 1048590 (0x10000E) throws.
        if ((type & 0x100000) != 0) {
            throw new IllegalArgumentException("type illegal");
        }

        msg = new LetterMsg();
        msg.type = type;
        MessageTools.setSummaryContent(msg);
        msg.sid = accountInfo.uid;
        msg.rid = info.userId;
        // localTime and time hold the same instant; time is its decimal string, which
        // getTimeAndContent and cancelSending's key depend on.
        msg.localTime = System.currentTimeMillis();
        msg.time = String.valueOf(msg.localTime);

        msg.uname = accountInfo.nickName;
        msg.level = (int) accountInfo.mUserLevel;
        msg.sex = accountInfo.gender;
        msg.face = accountInfo.headImgUrl;
        msg.verify = accountInfo.is_verified;
        // The follow status is stored as-is; sendMsg later swaps 50001 and 50003 before sending.
        msg.relation = info.followStatus;
        msg.version = LetterVersionUtil.version;
        msg.miniversion = LetterVersionUtil.miniVersion;

        return msg;
    }

    public static GroupMsg buildGroupMsg(int type, UserInfo info, boolean atAll, List<String> atUserIds) throws IllegalArgumentException {

        AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();

        GroupMsg msg = null;

        // Group types need the bit set, e.g. 1048587 passes and 14 throws.
        if ((type & 0x100000) == 0) {
            throw new IllegalArgumentException("type illegal");
        }

        msg = new GroupMsg();
        msg.type = type;
        MessageTools.setSummaryContent(msg);
        msg.sid = accountInfo.uid;
        // The group id goes into both gid and rid; sendMsg targets gid for group conversations.
        msg.gid = info.userId;
        msg.rid = info.userId;
        msg.gicon = info.icon;
        msg.gname = info.userNickName;
        msg.role = info.role;
        msg.localTime = System.currentTimeMillis();
        msg.time = String.valueOf(msg.localTime);

        msg.uname = accountInfo.nickName;
        msg.level = (int) accountInfo.mUserLevel;
        msg.sex = accountInfo.gender;
        msg.face = accountInfo.headImgUrl;
        msg.gicon = info.icon;
        msg.verify = accountInfo.is_verified;

        // The list is stored as passed; sendMsg checks atAll first, so atUserIds matters only when
        // atAll is false.
        msg.atUserIds = atUserIds;
        msg.atAll = atAll;

        msg.version = LetterVersionUtil.version;
        msg.miniversion = LetterVersionUtil.miniVersion;

        return msg;
    }
}
