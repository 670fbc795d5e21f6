/*
 * Turns one chat-history record into the matching message content, so replayed history can be
 * handled like messages received live. createFromChatData lowercases the record's object name and
 * picks a type by substring match. Rong text messages become a ChatMsgContent built from a
 * TextMessage carrying the extra and sender info. Join, leave, praise, praise-count, multimedia
 * and gift records become the app's own contents, and all of these except ChatMsgContent then get
 * common data parsed from the record. Unknown names or null parts give null, and an exception
 * leaves whatever had been built.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.net.Uri;

import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.request.result.ChatHistoryListResult;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

public class ReplayMsgContent {
    public static MessageContent createFromChatData(ChatHistoryListResult.ChatData chatData) {
        MessageContent messageContent = null;

        try {
            new Gson();

            if (chatData != null && chatData.content != null && chatData.objectName != null) {
                // Writes the lowercase name back into the caller's record. All the checks below
                // compare against lowercase fragments such as rc:txtmsg.
                chatData.objectName = chatData.objectName.toLowerCase();
                // Checks run in this order and the first contains match wins, so a name holding
                // two of these fragments takes the earlier branch.
                if (chatData.objectName.contains("rc:txtmsg")) {
                    TextMessage content = TextMessage.obtain(chatData.content.content);
                    //发消息规定消息体的extra字段，用户可以给消息增加一些额外的信息
                    content.setExtra(chatData.content.extra);
                    // Sender info is attached only when the record has a user. A missing icon
                    // gives a null Uri but still keeps the id and name.
                    UserInfo userInfo = null;
                    if (chatData.content.user != null) {
                        Uri logoUri = null;
                        if (chatData.content.user.icon != null) {
                            logoUri = Uri.parse(chatData.content.user.icon);
                        }
                        userInfo = new UserInfo(chatData.content.user.id, chatData.content.user.name, logoUri);
                    }
                    content.setUserInfo(userInfo);
                    messageContent = ChatMsgContent.createChatMsgFromTextMessage(content);
                } else if (chatData.objectName.contains("joinchatroommsg")) {
                    messageContent = new JoinChatroomMsgContent(chatData.content.name, chatData.content.logo, chatData.fromUserId,
                            "1", 2, 0, 0);
                } else if (chatData.objectName.contains("leavechatroommsg")) {
                    messageContent = new LeaveChatroomMsgContent(chatData.content.name, chatData.content.logo, chatData.fromUserId);
                } else if (chatData.objectName.contains("praisemsgcontent")) {
                    messageContent = new PraiseMsgContent(chatData.content.name, chatData.content.logo, chatData.content.count, chatData.content.color, 1, chatData.fromUserId);
                } else if (chatData.objectName.contains("praisecountmsg")) {
                    messageContent = new PraiseCountMsgContent(chatData.content.name, chatData.content.logo, chatData.content.count, chatData.content.bozhume, chatData.fromUserId);
                } else if (chatData.objectName.contains("multimediamsg")) {
                    messageContent = new ChatMultiMediaMsgContent(chatData.content.name, chatData.content.logo, chatData.content.uid, chatData.content.mmfile, chatData.content.type, chatData.content.vid);
                } else if (chatData.objectName.contains("giftmsgcontent")) {
                    // Falls back to 0 when the value cannot be parsed: "3" gives 3, while "abc" or
                    // null makes parseInt throw and gives 0.
                    int animationType;
                    try {
                        animationType = Integer.parseInt(chatData.content.animationType);
                    } catch (Exception e) {
                        animationType = 0;
                    }
                    messageContent = new GiftMsgContent(chatData.content.name, chatData.content.logo, chatData.content.uid, chatData.content.param1, chatData.content.param2, chatData.content.type, animationType, chatData.content.orderstamp, chatData.content.giftcount, chatData.content.downloaduri);
                }
                // Skips ChatMsgContent. Other BaseContent results get common data parsed from the
                // record's commonData string.
                if (messageContent != null && messageContent instanceof BaseContent && !(messageContent instanceof ChatMsgContent)) {
                    ((BaseContent) messageContent).setCommonData(BaseContent.CommonData.fromJson(chatData.content.commonData));
                }
            }
        } catch (Exception e) {
            // Any exception, from a constructor or from parsing common data, is printed. The
            // method then returns whatever messageContent held at that point, which may be null.
            e.printStackTrace();
        }
        return messageContent;
    }
}
