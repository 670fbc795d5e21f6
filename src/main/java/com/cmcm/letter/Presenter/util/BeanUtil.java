package com.cmcm.letter.Presenter.util;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds conversation rows from messages, with userType set by source: 2 for system, 4 for group
 * or notification, 1 for letter.
 */
public class BeanUtil {

    public static UserInfo fromSystemMsg(LetterSysMsgContent msg) {
        if (msg == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.userType = 2;
        info.lastMsg = msg.content;
        // Long.parseLong throws NumberFormatException on a null or non-numeric time, and it is not
        // caught here.
        info.lastMsgTime = Long.parseLong(msg.time);
        info.userId = msg.sid;
        return info;
    }

    public static UserInfo fromNotificationMsg(BaseNotificationMsgContent msg) {
        if (msg == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.userType = 4;
        info.userId = msg.gid;
        info.userNickName = msg.gname;
        info.icon = msg.gavatar;
        // For notification types 7 and 4, the preview is prefixed with the sender's name. When the
        // sender is the current user, the localized "you" string is used instead.
        if (msg.getType() == 7 || msg.getType() == 4) {
            if (TextUtils.equals(AccountManager.getInstance().getUid(), msg.uid)) {
                info.lastMsg = BloodEyeApplication.getInstance().getString(R.string.chat_you) + ": " + msg.buildChatDisplayContent();
            } else {
                info.lastMsg = msg.uname + ": " + msg.buildChatDisplayContent();
            }
        } else {
            info.lastMsg = msg.buildChatDisplayContent();
        }
        info.lastMsgTime = msg.time;
        return info;
    }

    public static UserInfo fromMsg(BaseMsg msg, boolean IsownerSend) {
        if (msg == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        if (msg instanceof GroupMsg) {
            info.userType = 4;
            info.userId = ((GroupMsg) msg).gid;
            info.userInGroup = ((GroupMsg) msg).gid;
            info.userNickName = ((GroupMsg) msg).gname;
            info.icon = ((GroupMsg) msg).gicon;
            if (TextUtils.equals(AccountManager.getInstance().getUid(), msg.sid)) {
                info.lastMsg = BloodEyeApplication.getInstance().getString(R.string.chat_you) + ": " + msg.content;
            } else {
                info.lastMsg = msg.uname + ": " + msg.content;
            }
        } else if (msg instanceof LetterMsg) {
            info.userType = 1;
            // IsownerSend picks sid as the conversation id, otherwise rid.
            info.userId = IsownerSend ? msg.sid : msg.rid;
            info.userNickName = msg.uname;
            try {
                // A non-numeric or null sex falls back to DataDef.DEFAULT_SEX, since
                // Integer.parseInt throws NumberFormatException for both.
                info.userSex = Integer.parseInt(msg.sex);
            } catch (NumberFormatException ignored) {
                info.userSex = DataDef.DEFAULT_SEX;
            }
            info.icon = msg.face;
            info.verifyType = msg.verify;
            info.followStatus = msg.relation;
            info.level = msg.level;
            info.lastMsg = msg.content;
            // Normalized so that 1 stays 1 and any other value becomes 0.
            info.ridSendToSid = msg.ridSendToSid == 1 ? 1 : 0;
            info.age = msg.age;
            info.redDot = msg.redDot;
            info.offOn = msg.offOn;
            // Only type 24 messages with IsownerSend set carry a gift expiry. A missing or
            // unparsable expiry leaves lastGiftTime unset.
            if (msg.type == 24 && IsownerSend) {
                MessageTools.ChatGiftMsg gfm = MessageTools.parseChatGiftMsg(msg.extra);
                if (gfm != null) {
                    try {
                        info.lastGiftTime = Long.parseLong(gfm.expire);
                    } catch (NumberFormatException ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        }
        // Runs for every BaseMsg. A message that is neither a group nor a letter message gets only
        // time and type.
        info.lastMsgTime = Long.parseLong(msg.time);
        info.lastMsgType = msg.type;

        // process atme icon
        if ((msg.atUserIds != null && msg.atUserIds.size() != 0) || msg.atAll) {
            // handle at all
            if (msg.atAll) {
                // atAll replaces the mention list with just the current uid, changing msg itself,
                // so the loop below always matches.
                msg.atUserIds = new ArrayList<>();
                msg.atUserIds.add(AccountManager.getInstance().getUid());
            }

            for (String item : msg.atUserIds) {
                // the current user is mentioned
                if (TextUtils.equals(item, AccountManager.getInstance().getUid())) {
                    // The first match returns a UserInfo built by GroupDetailBo with a single
                    // AtMeInfo, and any remaining ids are not checked.
                    GroupDetailBo detailBo = new GroupDetailBo();
                    detailBo.mGroupUserInfo = info;
                    List<GroupDetailBo.AtMeInfo> infoList = detailBo.atMeList;
                    GroupDetailBo.AtMeInfo atMeInfo = new GroupDetailBo.AtMeInfo();
                    atMeInfo.userId = msg.sid;
                    atMeInfo.timeStamp = Long.parseLong(msg.time);

                    infoList.add(atMeInfo);

                    detailBo.atMeList = infoList;
                    return detailBo.buildUserInfo();
                }
            }
        }

        return info;
    }

    /** The conversation user of a message-centre entry. */
    public static UserInfo fromMsgBO(MsgBO bo) {
        return bo.userInfo;
    }

    /**
     * Returns null for null input. gender is the decimal text of userSex, so 1 becomes "1", and
     * isFollow is derived from followStatus.
     */
    public static AccountInfo toAccountInfo(MsgBO info) {
        if (info == null) {
            return null;
        }
        AccountInfo acc = new AccountInfo();
        acc.headImgUrl = info.userInfo.icon;
        acc.mUserLevel = info.userInfo.level;
        acc.nickName = info.userInfo.userNickName;
        acc.gender = String.valueOf(info.userInfo.userSex);
        acc.uid =  info.userInfo.userId;
        acc.is_verified = info.userInfo.verifyType;
        acc.followType = info.userInfo.followStatus;
        acc.isFollow = AccountInfo.isFollowTypeActive(info.userInfo.followStatus);
        if(acc.nickName == null) {
        	AccountInfo.noop();
        }
        return acc;
    }
}
