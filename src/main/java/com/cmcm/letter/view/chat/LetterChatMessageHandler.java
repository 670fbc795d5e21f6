/*
 * Links a chat screen, reached through IHandlerMsg, to LetterDispatcher in both directions.
 * Outgoing LetterChatInfo items go through sendChatInfo, which uses the type to pick a one-to-one
 * letter, LetterMsg, gift or GroupMsg, and the dispatcher call that matches. Each result becomes a
 * status code for the screen and a success or failure count. Incoming letters, group messages,
 * system messages and group notifications pass the onReceive filters, which return 1 for the open
 * conversation and 2 otherwise, and are then converted and added on the main thread. setUserInfo
 * should precede any send, and release() reports the counts and detaches the screen.
 */
package com.cmcm.letter.view.chat;

import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendChatGiftMessage;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.util.LetterVersionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.IMManager;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class LetterChatMessageHandler implements LetterDispatcher.LetterReceiver {

    public static String TAG = "LetterChat";

    /**
     * Null until a screen attaches and again after release(). Each use checks for null, and posted
     * runnables check again because release() may run between posting and running.
     */
    public IHandlerMsg msgHandler;

    /**
     * Describes the conversation target: the peer user, or for group sends the group itself, whose
     * userId becomes gid. sendChatInfo, reportSendStats and the send-result callbacks read it
     * without a null check, so setUserInfo must run first.
     */
    UserInfo userInfo;
    /**
     * Compared with the sender of system messages and reported as uid; it is assigned from outside
     * this class.
     */
    public String peerId;

    /**
     * Read once when the handler is constructed; an incoming letter is accepted only if its rid
     * equals this value.
     */
    public String selfId = AccountManager.getInstance().getUid();

    /**
     * Counted per type in sendBaseMsg: this one for type 1048577 and the next for 1048581.
     */
    int type_STICKER_CONTENT_LOCAL_1048577 = 0;
    int type_EMOJI_CONTENT_LOCAL_1048581 = 0;

    //是否第一次发送
    boolean firstMessage = true;
    /**
     * Relation value of the successful letter that seeded or last changed the count; -1 means not
     * seeded, and reportSendStats then reports nothing.
     */
    int lastKidCode = -1;

    /**
     * Incremented by sendBaseMsg and sendBaseMsgToUser results as well as by countSendResult. It
     * is reset to zero only when countSendResult sees the relation change.
     */
    int successCount = 0;

    int failCount = 0;

    /** Group messages sent from this screen, text and media, reported when it closes. */
    int textSendCount = 0;
    int mediaSendCount = 0;

    /**
     * Both are public, static and not final. In sendBaseMsg, an error equal to the first value is
     * passed to the screen as its own status, and the second value keeps the generic 258.
     */
    public static int sendErrorCodeOne = 22406;
    public static int sendErrorCodeTwo = 405;

    /**
     * Used only for gift sends. Success gets the SendChatGiftMessage.Result; failure gets that
     * Result, or null when no result was parsed.
     */
    public interface ISendMsgResultCallback {
        void onSendSuccess(Object data);
        void onSendFailure(Object data);
    }

    /**
     * A null argument is replaced with an empty UserInfo so later field reads do not throw.
     */
    public final void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        if (userInfo == null) {
            this.userInfo = new UserInfo();
        }

    }

    /**
     * Notified only by sendBaseMsgToUser; release() clears it.
     */
    ISendMsgResultCallback resultCallback = null;

    /**
     * Sends a LetterMsg or GroupMsg through the IM dispatcher with the current userInfo. The
     * callback reports status 262 on success and maps errors to a failure status. It does not
     * switch threads itself.
     */
    public final void sendBaseMsg(final BaseMsg msg, final boolean isAlreadyCache) { //新消息
        LetterDispatcher.getInstance().sendMsg(msg, userInfo, new IMManager.ActionCallback() {
            @Override
            public final void onSuccess(Message message) {
                if(msgHandler != null) {
                    msgHandler.onMsgStatus(262, msg, -1);
                }

                successCount++;
            }

            @Override
            public final void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (errorCode != null) {
                    // Example: error 22406 is reported as 22406, error 405 keeps 258, and any
                    // other error becomes 261.
                    int IM_FAILURE = 258;
                    if (sendErrorCodeOne == errorCode.getValue()) {
                        IM_FAILURE = errorCode.getValue();
                    } else if (sendErrorCodeTwo == errorCode.getValue()) {
                    } else {
                        IM_FAILURE = 261;
                    }
                    if(msgHandler != null) {
                        msgHandler.onMsgStatus(IM_FAILURE, msg, -1);
                    }
                }
                // Counted even when errorCode is null and the screen was told nothing.
                failCount++;
            }

            @Override
            public final void onProgress(int progress) {
                new StringBuilder().append(progress);

            }
        });


        if(msgHandler != null) {
            // The message is appended as soon as the send starts, before any result. sendChatInfo
            // always passes true, so its messages are not appended again.
            if (!isAlreadyCache) {
                msgHandler.appendMessage(msg.content, msg.extra1, msg.type, msg.localTime);
            }
        }

        if(msg.type == 1048577) {
            type_STICKER_CONTENT_LOCAL_1048577++;
        } else if (msg.type == 1048581) {
            type_EMOJI_CONTENT_LOCAL_1048581++;
        }


    }

    /**
     * Sends a gift message to target via sendChatGift. The result is handled on the main thread,
     * where it updates the screen, resultCallback and the counts.
     */
    public final void sendBaseMsgToUser(final BaseMsg msg, final boolean isAlreadyCache, String target) {
        LetterDispatcher.getInstance().sendChatGift(target, msg, userInfo, new AsyncActionCallback() {
            @Override
            public final void onResult(final int what, final Object result) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Kept when what is not 1 or when the result status matches no branch
                        // below.
                        int errorType = 261;
                        if (what == 1) {
                            // This cast assumes that what == 1 always comes with a
                            // SendChatGiftMessage.Result.
                            SendChatGiftMessage.Result sendResult = (SendChatGiftMessage.Result)result;
                            if (sendResult.status == 1) {
                                if(msgHandler != null) {
                                    msgHandler.onMsgStatus(262, msg, -1);
                                }

                                if (resultCallback != null) {
                                    resultCallback.onSendSuccess(sendResult);
                                }
                                successCount++;
                                // Returning here skips the failCount increment, which every
                                // failure path reaches.
                                return;
                            }

                            // Example: status 0 gives 272, 50005 gives 258, 50006 gives 259, 50007
                            // gives 273, and any other non-1 status keeps 261.
                            if (sendResult.status == 0) {
                                errorType = 272;
                            } else if (sendResult.status == 50005) {
                                errorType = 258;
                            } else if (sendResult.status == 50006) {
                                errorType = 259;
                            } else if (sendResult.status == 50007) {
                                errorType = 273;
                            }

                            if(msgHandler != null) {
                                msgHandler.onMsgStatus(errorType, msg, -1);
                            }

                            if (resultCallback != null) {
                                resultCallback.onSendFailure(sendResult);
                            }
                        } else {
                            if(msgHandler != null) {
                                msgHandler.onMsgStatus(261, msg, -1);
                            }

                            if (resultCallback != null) {
                                resultCallback.onSendFailure(null);
                            }
                        }

                        failCount++;
                    }
                });
            }
        });

        if(msgHandler != null) {
            if (!isAlreadyCache) {
                // Passes extra, where sendBaseMsg passes extra1, because gift data travels in
                // extra.
                msgHandler.appendMessage(msg.content, msg.extra, msg.type, msg.localTime);
            }
        }

    }

    /**
     * Static, so a send can be cancelled without a handler instance; the result comes straight
     * from the dispatcher.
     */
    public static boolean cancelSending(String msgTime, String targetId) {
        return LetterDispatcher.getInstance().cancelSending(msgTime, targetId);
    }

    /**
     * Accepts only a letter sent by the open conversation's target to this account. Return value 1
     * means accepted and 2 means ignored.
     */
    @Override
    public int onReceive(final LetterMsg msg) { //接收到一条新消息

        if (msg == null) {
            return 2;
        }

        if (!bothNotEmpty(msg.rid, msg.sid) || msgHandler == null) {
            return 2;
        }

        if (!TextUtils.equals(msg.rid, selfId) || !TextUtils.equals(msg.sid, msgHandler.getTargetId())) {
            return 2;
        }

        // Returns 1 as soon as the post is made, before the letter appears on screen.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msgHandler == null) {
                    return;
                }
                // fromLetterMsg parses the time field, so a non-numeric time throws here on the
                // main thread.
                final LetterChatInfo p = fromLetterMsg(msg);
                msgHandler.addChatInfo(p);
            }
        });

        return 1;
    }

    /**
     * Accepts a group message only when its gid equals the screen's target id. The sender is not
     * checked.
     */
    @Override
    public int onReceive(final GroupMsg msg) { //接收到一条新消息

        if (msg == null) {
            return 2;
        }

        if (TextUtils.isEmpty(msg.gid) || msgHandler == null) {
            return 2;
        }

        if (!TextUtils.equals(msg.gid, msgHandler.getTargetId())) {
            return 2;
        }


        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msgHandler == null) {
                    return;
                }
                final LetterChatInfo p = fromGroupMsg(msg);
                msgHandler.addChatInfo(p);
            }
        });

        return 1;
    }

    @Override
    public int onReceive(final LetterSysMsgContent content) {
        if (content == null) {
            return 2;
        }

        if (TextUtils.isEmpty(content.sid) || msgHandler == null) {
            return 2;
        }

        // System messages are matched against peerId, not against the screen's target id.
        if (!TextUtils.equals(content.sid, peerId)) {
            return 2;
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (msgHandler == null) {
                    return;
                }
                final int chatType = msgHandler.getChatType();
                LetterChatInfo p = null;
                // Only chat type 2 shows system messages. For any other type nothing is added, yet
                // 1 has already been returned.
                if (chatType == 2) {
                    p = sysMsgContent2ChatInfo(content);
                    msgHandler.addChatInfo(p);
                }

            }
        });
        return 1;
    }

    @Override
    public int onReceive(final BaseNotificationMsgContent content) { //收到群聊通知
        // The save check runs before the null check and receives content as it is. Only a
        // notification it accepts reaches the target filter.
        boolean isNeedSave = BaseNotificationMsgContent.isNeedSaveToChatDB(content);
        if (!isNeedSave) {
            return 2;
        }

        if (content == null) {
            return 2;
        }

        if (TextUtils.isEmpty(content.gid) || msgHandler == null) {
            return 2;
        }

        if (!TextUtils.equals(content.gid, msgHandler.getTargetId())) {
            return 2;
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (msgHandler == null) {
                    return;
                }
                LetterChatInfo p = null;
                if (content != null) {
                    p = new LetterChatInfo();
                    p.rid = content.gid;
                    p.sid = content.uid;
                    p.face = content.uavatar;
                    p.level = content.ulevel;
                    p.verify = content.uIsVerified;
                    p.uname = content.uname;

                    // Built as an incoming item, with postionType 1, of type 1048584, whose text
                    // comes from buildChatDisplayContent. Its sender fields come from the
                    // notification's user.
                    p.type = 1048584;
                    p.content = content.buildChatDisplayContent();
                    p.postionType = 1;
                }
                msgHandler.addChatInfo(p);
            }
        });

        return 1;
    }


    /**
     * Shows a greeting reply whose receiverId matches the open target. Nothing is returned, so the
     * dispatcher gets no accept or ignore code.
     */
    @Override
    public void onReceiveGreetResp(final UserInfo user, final SendLetterMessage msg) {
        if (user == null || msg == null || !bothNotEmpty(msg.receiverId, user.userId) || msgHandler == null) {
            return;
        }


        if (!TextUtils.equals(msg.receiverId, msgHandler.getTargetId())) {
            return;
        }

        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msgHandler == null) {
                    return;
                }
                // The item takes the current account as rid, user as sid and postionType 0, unlike
                // the incoming converters, which use 1.
                LetterChatInfo p = new LetterChatInfo();
                final AccountInfo myInfo = AccountManager.getInstance().getCurrentAccount();
                p.type = msg.type;
                p.content = msg.content;
                p.face = myInfo.headImgUrl;
                p.level = (int)myInfo.mUserLevel;
                p.rid = myInfo.uid;
                p.sid = user.userId;
                p.verify = myInfo.is_verified;

                p.postionType = 0;
                msgHandler.addChatInfo(p);
            }
        });
    }

    private static boolean bothNotEmpty(String userId1, String userId2) {
        // False when either id is null or empty.
        if (TextUtils.isEmpty(userId1) || TextUtils.isEmpty(userId2)) {
            return false;
        }
        return true;
    }


    /**
     * 发送一条消息
     */
    public final void sendChatInfo(LetterChatInfo info)  //新增消息  app -》 sdk
    {
        // A null item is ignored, and so is any type that matches no case below.
        if (info == null) {
            return;
        }

        // Routes by type. Type 1 goes to sendChatLetter. Types 5, 14 and 20 go as a LetterMsg to
        // sendBaseMsg. Type 24 goes as a gift to sendBaseMsgToUser. The group types go as a
        // GroupMsg to sendBaseMsg. Every call passes true for isAlreadyCache.
        switch (info.type) {
            case 1: {
                sendChatLetter(info);
            }
            return;

            case 5:
            case 14:
            case 20: {
                LetterMsg msg = new LetterMsg();
                msg.sid = info.sid;
                // rid is the conversation target from userInfo, and sid comes from the item.
                msg.rid = userInfo.userId;
                msg.localTime = info.localTime;
                // time is localTime as a decimal string; for example, 12345 becomes "12345". The
                // receiving side parses it back with Long.parseLong.
                msg.time = info.localTime + "";
                msg.type = info.type;
                msg.content = info.content;
                msg.uname = info.uname;
                msg.level = info.level;
                msg.sex = info.gender;
                msg.face = info.face;
                msg.verify = info.verify;
                // relation carries the target's follow status.
                msg.relation = userInfo.followStatus;
                msg.version = LetterVersionUtil.version;
                msg.miniversion = LetterVersionUtil.miniVersion;
                msg.extra1 = info.extra1;

                sendBaseMsg(msg, true);
            }
            return;

            case 24: {
                LetterMsg msg = new LetterMsg();
                msg.sid = info.sid;
                msg.rid = userInfo.userId;
                msg.localTime = info.localTime;
                msg.time = info.localTime + "";
                msg.type = info.type;
                msg.content = info.content;
                msg.uname = info.uname;
                msg.level = info.level;
                msg.sex = info.gender;
                msg.face = info.face;
                msg.verify = info.verify;
                msg.relation = userInfo.followStatus;
                msg.version = LetterVersionUtil.version;
                msg.miniversion = LetterVersionUtil.miniVersion;
                // extra, not extra1, carries the gift data; it is parsed again below to get the
                // send target.
                msg.extra = info.extra;

                // The gift id comes from the gift info parsed out of extra, not from
                // userInfo.
                sendBaseMsgToUser(msg, true, MessageTools.parseChatGiftMsg(info.extra).giftInfo.id);
            }
            return;

            case 1048577:
            case 1048581:
            case 1048590:
            case 1048596: { //群聊
                // Group text is 1048577; the other group types carry media.
                if (info.type == 1048577) {
                    textSendCount++;
                } else {
                    mediaSendCount++;
                }
                GroupMsg msg = new GroupMsg();
                msg.sid = info.sid;
                // gid and rid both take userInfo.userId, because for a group chat userInfo
                // describes the group; gicon and gname come from it as well.
                msg.gid  = userInfo.userId;
                msg.rid = userInfo.userId;
                msg.localTime = info.localTime;
                msg.time = info.localTime + "";
                msg.type = info.type;
                msg.content = info.content;
                msg.uname = info.uname;
                msg.gicon = userInfo.icon;
                msg.gname = userInfo.userNickName;
                msg.role = userInfo.role;
                msg.level = info.level;
                msg.sex = info.gender;
                msg.face = info.face;
                msg.verify = info.verify;
                msg.version = LetterVersionUtil.version;
                msg.miniversion = LetterVersionUtil.miniVersion;
                msg.extra1 = info.extra1;

                sendBaseMsg(msg, true);
            }
            return;

        }
    }

    /**
     * Sends a one-to-one letter. The result is stored, then counted and shown through
     * countSendResult, and null is returned to the dispatcher.
     */
    private final void sendChatLetter(final LetterChatInfo info) { //单聊
        final long originalTime = info.localTime;
        // The send is stamped with the current time. originalTime keeps the earlier local time so
        // the stored record can still refer to it.
        info.localTime = System.currentTimeMillis();

        final SendLetterMessage slm = new SendLetterMessage(info.sid, info.rid, info.content);
        slm.clientTime = info.localTime;
        LetterDispatcher.getInstance().sendLetter(slm, new LetterDispatcher.SendResultInterface() {
            @Override
            public final UserInfo onSendResult(int status, SendLetterMessage msg) {
                // Saved as record type 1 with the original local time, server time, client time,
                // content and status.
                DataController.getInstance().saveMessageRecord(1, msg.receiverId, originalTime, msg.serverTime, msg.clientTime, msg.content, status, new DataController.DataControllCb() {});

                info.localTime = msg.clientTime;
                // Both times are set from clientTime; serverTime is not used here.
                info.severTime = msg.clientTime;
                // A resend is counted as a first send is, so a resend alone is reported too.
                countSendResult(status, msg);
                return null;
            }
        });

    }

    /**
     * Implemented by the chat screen. Status 262 means success, and the other values passed are
     * the failure codes mapped in the send methods.
     */
    public interface IHandlerMsg {
        void addChatInfo(LetterChatInfo p);
        void onSendResult(int status, SendLetterMessage msg);
        void onMsgStatus(int status, BaseMsg msg, int IM_TIME_DEF);
        void appendMessage(Object content, String extra, int type, long clientTime);
        int getChatType();
        String getTargetId();
    }

    /**
     * from GroupMsg to ChatInfo
     */
    public static LetterChatInfo fromGroupMsg(GroupMsg groupMsg) {
        // Returns null for null input. A time that is not numeric makes Long.parseLong throw
        // NumberFormatException; for example, "12345" parses to 12345.
        LetterChatInfo p = null;
        if (groupMsg != null) {
            p = new LetterChatInfo();
            p.type = groupMsg.type;
            p.gid = groupMsg.gid;
            p.content = groupMsg.content;
            p.face = groupMsg.face;
            p.level = groupMsg.level;
            p.rid = groupMsg.rid;
            p.followType = groupMsg.relation;
            p.severTime = Long.parseLong(groupMsg.time);
            p.sid = groupMsg.sid;
            p.verify = groupMsg.verify;
            p.postionType = 1;
            p.miniversion = groupMsg.miniversion;
            p.version = groupMsg.version;
            p.extra = groupMsg.extra;
            p.extra1 = groupMsg.extra1;
            p.uname = groupMsg.uname;
        }
        return p;
    }

    public static LetterChatInfo fromLetterMsg(LetterMsg letterMsg) {
        // Same mapping as fromGroupMsg except that no gid is set; the same numeric rule applies to
        // time.
        LetterChatInfo p = null;
        if (letterMsg != null) {
            p = new LetterChatInfo();
            p.type = letterMsg.type;
            p.content = letterMsg.content;
            p.face = letterMsg.face;
            p.level = letterMsg.level;
            p.rid = letterMsg.rid;
            p.followType = letterMsg.relation;
            p.severTime = Long.parseLong(letterMsg.time);
            p.sid = letterMsg.sid;
            p.verify = letterMsg.verify;
            p.postionType = 1;
            p.miniversion = letterMsg.miniversion;
            p.version = letterMsg.version;
            p.extra1 = letterMsg.extra1;
            p.extra = letterMsg.extra;
            p.uname = letterMsg.uname;
        }
        return p;

    }

    // system message to chat info; the sub type decides which extra field is parsed
    private static LetterChatInfo sysMsgContent2ChatInfo(LetterSysMsgContent content) {
        // Returns null for null input. The common fields are copied first, then the sub type picks
        // the parse: 2 parses extra as skip infos, 3 parses extra as a level message, and 4 to 7
        // parse extra1. Any other type keeps only the common fields.
        LetterChatInfo p = null;
        if (content != null) {
            p = new LetterChatInfo();
            p.type = content.type;
            p.postionType = 1;
            p.content = content.content;
            p.offon = content.offon;
            // Throws NumberFormatException when time is not numeric.
            p.severTime = Long.parseLong(content.time);
            p.sid = content.sid;
            p.extra = content.extra;
            p.miniversion = content.miniversion;
            p.version = content.version;
            p.extra1 = content.extra1;
            if (content.type == 2) {
                p.mSysSkipInfos = LetterChatInfo.parseSysSkipInfos(p.extra);
                return p;
            }
            if (content.type == 3) {
                p.mLevelMsg = LetterChatInfo.LevelMsg.parse(p.extra);
                return p;
            }
            if (content.type == 4) {
                p.mVerifiedMsg = LetterChatInfo.VerifiedMsg.parse(p.extra1);
                return p;
            }
            if (content.type == 5) {
                p.mImageTextMsg = LetterChatInfo.ImageTextMsg.parse(p.extra1);
                return p;
            }
            if (content.type == 6) {
                p.mRectImageAndText = LetterChatInfo.RectImageAndText.parse(p.extra1);
                return p;
            }
            if (content.type == 7) {
                p.mRoundImageAndText = LetterChatInfo.RoundImageAndText.parse(p.extra1);
            }
        }
        return p;
    }


    /**
     * Passes a send result to the screen and counts it. The first successful send seeds
     * lastKidCode, so that first message never triggers a report; if that relation is -1,
     * firstMessage is cleared anyway and no seeding happens later. On a change, counts for the old
     * relation are reported and reset before this success counts under the new one.
     */
    final void countSendResult(int status, SendLetterMessage msg) {
        if (status == 262) {
            if(msgHandler != null) {
                msgHandler.onSendResult(262, msg);
            }

            if (firstMessage) {
                lastKidCode = msg.relation;
                firstMessage = false;
            }

            // Example: a first success with relation 50001 seeds lastKidCode as 50001. A later
            // success with relation 50003 reports the counts under 50001, resets them, sets
            // lastKidCode to 50003 and leaves successCount at 1. A relation of -1 on either side
            // changes nothing.
            if (lastKidCode != -1 && msg.relation != -1) {
                if (msg.relation != lastKidCode) {
                    reportSendStats();
                    successCount = 0;
                    failCount = 0;
                    lastKidCode = msg.relation;
                }
            }

            successCount++;
        } else {
            if(msgHandler != null) {
                msgHandler.onSendResult(status, msg);
            }
            // A failure counts toward the current relation and never seeds or changes lastKidCode.
            failCount++;
        }
    }

    /**
     * Sends one tracer event with the success and failure counts, both ids, kid and source. The
     * counts are not reset here.
     */
    public final void reportSendStats() {
        if (lastKidCode == -1) {
            return;
        }
        int rc_s = successCount;
        int rc_err = failCount;
        String uid = peerId;
        String userid2 = selfId;
        // source is 2 when the target's userType is 4 and 1 otherwise.
        int k_source = userInfo.userType == 4 ? 2 : 1;
        int kid = 0;
        // Maps the relation to kid: 50001 gives 3, 50003 gives 4, 50008 gives 1, 50009 gives 2,
        // and any other value leaves 0.
        switch (lastKidCode) {
            case 50001:
                kid = 3;
                break;
            case 50003:
                kid = 4;
                break;
            case 50008:
                kid = 1;
                break;
            case 50009:
                kid = 2;
        }
        new BaseTracerImpl("shorts_pmessage_s").putInt("kid_s", rc_s).putInt("kid_err", rc_err).putString("uid", uid).putString("userid2", userid2).putInt("kid", kid).putInt("source", k_source).report();
    }

    /**
     * The chat screen is closing: the send counts since the last relation change are reported,
     * and late results and received letters no longer reach the screen or its callback.
     */
    public final void release() {
        // Reporting comes before detaching, and it does nothing if no successful letter ever
        // seeded lastKidCode.
        reportSendStats();
        msgHandler = null;
        resultCallback = null;
    }
}
