/*
 * Acts as the client side of the letter and IM data layer. Each query or update is packed into an
 * Intent for DataJobIntentService, tagged with a numeric request_type, and handed to
 * DataJobIntentService.enqueue. When an answer is expected, an anonymous ResultReceiver goes along
 * under result_call_back. The reply is a result code, where 1 is success, plus a Bundle that
 * usually holds the payload under result_data; it is turned into DataControllCb or
 * AsyncActionCallback calls. Incoming and outgoing messages are first queued as PureMsg objects on
 * AsyncConsumerTask queues built in the private constructor. Their consumers forward them to the
 * service and fan the replies out to registered DataOperateNotify, CMIMMsgReceiver and
 * CMIMSessionReceiver listeners.
 */
package com.cmcm.letter.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.base.AsyncConsumerTask;
import com.cm.util.ArrayMap;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.database2.AccountDataManager;
import com.cmcm.letter.data.database2.ConversationManager;
import com.cmcm.letter.data.database2.GroupMsgManager;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.data.database2.SysMsgManager;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.LogHelper;
import com.welsalia.xbean.XListData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Shared state is guarded in two ways. notifyMap is guarded by its own monitor. The receiver lists
 * are replaced copy-on-write under lock, so dispatch loops iterate a snapshot without taking any
 * lock.
 */
public class DataController {

    /**
     * Created lazily in getInstance; volatile so the double-checked lock there publishes a fully
     * constructed object.
     */
    private static volatile DataController instance = null;
    /**
     * Set to the application instance at construction and used as the Context for every Intent and
     * every enqueue call.
     */
    public       Context            context;
    /**
     * Monitor for replacing messageReceivers and sessionReceivers; notifyMap is guarded by its own
     * monitor instead.
     */
    public final Object             lock = new Object();
    /**
     * Maps each registered DataOperateNotify to the user ids it follows. An empty list means every
     * user in onUserRelationChanged. Every read, write and listener loop holds this map's own
     * monitor.
     */
    final        Map<DataOperateNotify, List<String>> notifyMap      = new ArrayMap<>();
    /**
     * Builder for the single-message queues. The constructor sets a 60,000 ms timeout and a
     * consumer callback on it before each build.
     */
    AsyncConsumerTask.Builder<PureMsg>           pureMsgBuilder = new AsyncConsumerTask.Builder<>();
    /**
     * Builder for the list queue, configured the same way with a 60,000 ms timeout.
     */
    AsyncConsumerTask.Builder<ArrayList<PureMsg>> pureMsgListBuilder = new AsyncConsumerTask.Builder<>();
    /**
     * Queue fed by receiveMessage; while it is null, receiveMessage drops messages.
     */
    AsyncConsumerTask receiveTask = null;
    /**
     * Queue fed by sendMessage; while it is null, sendMessage drops messages.
     */
    AsyncConsumerTask sendTask = null;
    AsyncConsumerTask batchTask = null;
    volatile         boolean               pendingFlag;
    /**
     * Copy-on-write list of IM message listeners. addMsgReceiver and removeMsgReceiver swap in a
     * new list under lock, so dispatch loops iterate a stable snapshot. It is null until the first
     * add and is never set back to null.
     */
    volatile ArrayList<CMIMMsgReceiver>    messageReceivers;
    ArrayList<CMIMSendCallback>   sendReceivers;
    /**
     * Copy-on-write list of session listeners with the same rules as messageReceivers: replaced
     * under lock, null only before the first add.
     */
    volatile ArrayList<CMIMSessionReceiver> sessionReceivers;
    /**
     * True while a loadMessages request is outstanding. loadMessages sets it, and its receiver
     * clears it on every delivered result.
     */
    volatile boolean requesting;
    /**
     * Paging cursor for loadMessages: the onLineTime of the last message of the previous page, or
     * -1 before the first page.
     */
    long lastOnlineTime = -1;
    /**
     * msgId of that same last message, or null before the first page.
     */
    String lastMsgId;

    /**
     * Builds the three consumer tasks once. sendMessage and receiveMessage only work when their
     * task is non-null.
     */
    private DataController() {
        this.context = BloodEyeApplication.getInstance();
        // Receive queue: each PureMsg added by receiveMessage reaches this consumer, which
        // forwards it with request type 2 and then reacts to the reply.
        AsyncConsumerTask.Builder<PureMsg> receiveBuilder = pureMsgBuilder.setTimeout(60 * 1000);
        receiveBuilder.callback = new AsyncConsumerTask.ConsumerCallback() {
                    @Override
                    public void consume(Object o) {
                        final PureMsg msg = (PureMsg) o;
                        // Null items are skipped without contacting the service.
                        if (msg == null)
                            return;
                        DataUtil.logMessage("onResolveMessageReceive", msg.baseMessage);
                        LogHelper.d("cmim_java", "onResolveMessageReceive msgType " + msg.msgType);
                        Intent intent = new Intent();
                        intent.setClass(context, DataJobIntentService.class);
                        intent.putExtra("request_param", msg);
                        intent.putExtra("request_type", 2);
                        // This receiver has no Handler, so onReceiveResult runs on whatever thread
                        // delivers the result, not on the main thread.
                        ResultReceiver result = new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                // Non-1 codes are ignored, so no listener hears about a failed
                                // receive.
                                if (resultCode == 1) {
                                    // The branch is chosen from the original message, but
                                    // listeners are fed from the PureMsg the service returns under
                                    // request_param; if that is missing, nothing is dispatched.
                                    // For example, a PureMsg built from an IMMsg takes this
                                    // branch, and a returned copy whose imMsg.receive is 1 goes to
                                    // onMessageReceived.
                                    if (msg.imMsg != null || msg.imMsgControl != null || msg.imSession != null) {
                                        // IM消息回执
                                        PureMsg resultMsg = null;
                                        if (resultData != null && resultData.getParcelable("request_param") != null) {
                                            Parcelable parcelable = resultData.getParcelable("request_param");
                                            resultMsg = (PureMsg)parcelable;
                                        }
                                        if (resultMsg != null && resultMsg.imMsg != null) {
                                            // A receive value of 1 marks an incoming message and
                                            // goes to the CMIMMsgReceiver listeners; any other
                                            // value is logged as send feedback.
                                            if (resultMsg.imMsg.receive == 1) {
                                                LogHelper.d("cmim_java", "接收消息回馈 " + resultMsg.imMsg);
                                                // 接收消息回执
                                                if (messageReceivers != null) {
                                                    for (CMIMMsgReceiver receiver : messageReceivers) {
                                                        receiver.onMessageReceived(resultMsg.imMsg);
                                                    }
                                                }
                                            } else {
                                                LogHelper.d("cmim_java", "发送消息回馈 " + resultMsg.imMsg);
                                                // 发送消息回执
                                                if (sendReceivers != null) {
                                                    for (CMIMSendCallback callback : sendReceivers) {
                                                    }
                                                }
                                            }
                                        } else if (resultMsg != null && resultMsg.imMsgControl != null) {
                                            // 控制消息回执
                                            if (messageReceivers != null && resultMsg != null) {
                                                LogHelper.d("cmim_java", "控制消息回馈 " + resultMsg.imMsgControl);
                                                for (CMIMMsgReceiver receiver : messageReceivers) {
                                                    receiver.onControlReceived(resultMsg.imMsgControl, resultMsg.imMsgControl.hasUpdateSuccess());
                                                }
                                            }
                                        }
                                        // Checked independently of the branches above, so a reply
                                        // carrying both a message and a session notifies both
                                        // listener groups.
                                        if (resultMsg != null && resultMsg.imSession != null) {
                                            // 处理会话
                                            if (sessionReceivers != null) {
                                                LogHelper.d("cmim_java", "消息接收 IM会话回馈 " + resultMsg.imSession);
                                                for (CMIMSessionReceiver receiver : sessionReceivers) {
                                                    receiver.onSessionReceived(resultMsg.imSession);
                                                }
                                            }
                                        }
                                    } else {
                                        // For non-IM messages, status 2 reports the user as
                                        // changed, and status 1 with user info reports it as
                                        // added, both under the notifyMap monitor. Any other
                                        // status notifies no DataOperateNotify.
                                        if (msg.baseMessage.msgStatus == 2) {
                                            synchronized (notifyMap) {
                                                for (DataOperateNotify notify : notifyMap.keySet()) {
                                                    if (notify != null) {
                                                        notify.onUserChanged(msg.userInfo);
                                                    }
                                                }
                                            }
                                        } else if (msg.baseMessage.msgStatus == 1 && msg.userInfo != null) {
                                            synchronized (notifyMap) {
                                                for (DataOperateNotify notify : notifyMap.keySet()) {
                                                    if (notify != null) {
                                                        notify.onUserAdded(msg.userInfo);
                                                    }
                                                }
                                            }
                                        }
                                        // Whatever the status, the returned parcel, not the
                                        // original message, is posted to the default EventBus when
                                        // it is present.
                                        if (resultData != null && resultData.getParcelable("request_param") != null) {
                                            Parcelable newMsg = resultData.getParcelable("request_param");
                                            EventBus.getDefault().post(newMsg);
                                        }
                                    }
                                }
                            }
                        };
                        // The receiver is Parcelable and travels inside the Intent, so the service
                        // can answer through it.
                        intent.putExtra("result_call_back", result);
                        DataJobIntentService.enqueue(context, intent);
                    }
                };
        receiveTask = receiveBuilder.build();
        // Send queue: IM messages (msgType 11) go out with request type 85 and a receiver. Every
        // other PureMsg is enqueued with request type 16 and no reply.
        AsyncConsumerTask.Builder<PureMsg> sendBuilder = pureMsgBuilder.setTimeout(60 * 1000);
        sendBuilder.callback = new AsyncConsumerTask.ConsumerCallback() {
                    @Override
                    public void consume(Object o) {
                        final PureMsg msg = (PureMsg) o;
                        if (msg == null)
                            return;
                        if (msg.msgType == 11) {
                            LogHelper.d("cmim_java", "发送消息 onResolveIMMessageSend");
                            final IMMsg imMsg = msg.imMsg;
                            // The callback is read from the in-memory PureMsg at this point,
                            // because mAsyncActionCallback is not written to the parcel.
                            final AsyncActionCallback callback = msg.mAsyncActionCallback;
                            Intent intent = new Intent();
                            intent.setClass(context, DataJobIntentService.class);
                            intent.putExtra("request_param", imMsg);
                            ResultReceiver result = new ResultReceiver(null) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    super.onReceiveResult(resultCode, resultData);
                                    // Success reports status 1 to the callback and forwards any
                                    // session in the returned PureMsg to the session listeners.
                                    // Any other code reports status 2.
                                    if (resultCode == 1) {
                                        if (callback != null) {
                                            callback.onResult(1, null);
                                        }
                                        PureMsg resultMsg = null;
                                        if (resultData != null && resultData.getParcelable("request_param") != null) {
                                            Parcelable parcelable = resultData.getParcelable("request_param");
                                            resultMsg = (PureMsg)parcelable;
                                        }
                                        if (resultMsg != null && resultMsg.imSession != null) {
                                            // 处理会话
                                            if (sessionReceivers != null) {
                                                LogHelper.d("cmim_java", "消息发送 IM会话回馈 " + resultMsg.imSession);
                                                for (CMIMSessionReceiver receiver : sessionReceivers) {
                                                    receiver.onSessionReceived(resultMsg.imSession);
                                                }
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onResult(2, null);
                                        }
                                    }
                                }
                            };
                            intent.putExtra("result_call_back", result);
                            intent.putExtra("request_type", 85);
                            DataJobIntentService.enqueue(context, intent);
                        } else {
                            // Non-IM path: the user record is marked with ridSendToSid 1 before
                            // the message is handed to the service.
                            msg.userInfo.ridSendToSid = 1;
                            DataUtil.logMessage("onResolveMessageSend", msg.baseMessage);

                            Intent intent = new Intent();
                            intent.setClass(context, DataJobIntentService.class);
                            intent.putExtra("request_param", msg);
                            intent.putExtra("request_type", 16);
                            DataJobIntentService.enqueue(context, intent);
                            // Listeners get onUserRemoved on the main thread right after
                            // enqueueing, without waiting for the request to finish, because no
                            // receiver is attached to it.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (notifyMap) {
                                        for (DataOperateNotify notify : notifyMap.keySet()) {
                                            if (notify != null) {
                                                notify.onUserRemoved(msg.userInfo);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
        sendTask = sendBuilder.build();

        // Batch queue: a whole ArrayList of PureMsg goes out as one parcelable-list extra with
        // request type 18 and no reply; a null list is skipped.
        AsyncConsumerTask.Builder<ArrayList<PureMsg>> batchBuilder = pureMsgListBuilder.setTimeout(60 * 1000);
        batchBuilder.callback = new AsyncConsumerTask.ConsumerCallback() {
                    @Override
                    public void consume(Object o) {
                        ArrayList<PureMsg> list = (ArrayList<PureMsg>) o;
                        if (list == null)
                            return;
                        Intent intent = new Intent();
                        intent.setClass(context, DataJobIntentService.class);
                        intent.putParcelableArrayListExtra("request_param", list);
                        intent.putExtra("request_type", 18);
                        DataJobIntentService.enqueue(context, intent);
                    }
                };
        batchTask = batchBuilder.build();
    }

    /**
     * Parcelable envelope for every message kind. msgType records which constructor filled it: 1
     * for letters, 2 for system messages, 4 for group messages, 7 for the six-argument form and 11
     * for IM messages or sessions. userInfo and baseMessage start non-null so the constructors can
     * fill their fields directly.
     */
    public static class PureMsg implements Parcelable {
        int        msgType;
        public UserInfo   userInfo        = new UserInfo();
        public BaseMessage    baseMessage    = new BaseMessage();
        /**
         * Holds the source LetterMsg or GroupMsg when built from one; otherwise null.
         */
        public Parcelable baseLetterMsgContent = null;
        public IMMsg   imMsg;
        public IMMsgControl imMsgControl;
        public IMSession imSession;
        /**
         * Not written to the parcel, so a PureMsg rebuilt from a Parcel always has it null.
         */
        private AsyncActionCallback mAsyncActionCallback;

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing one side without
         * the other misaligns every later field.
         */
        protected PureMsg(Parcel in) {
            msgType = in.readInt();
            userInfo = in.readParcelable(UserInfo.class.getClassLoader());
            baseMessage = in.readParcelable(BaseMessage.class.getClassLoader());
            baseLetterMsgContent = in.readParcelable(BaseMsg.class.getClassLoader());
            imMsg = in.readParcelable(IMMsg.class.getClassLoader());
            imMsgControl = in.readParcelable(IMMsgControl.class.getClassLoader());
            imSession = in.readParcelable(IMSession.class.getClassLoader());
        }

        @Deprecated
        public PureMsg(SendLetterMessage letter, UserInfo orign, int sendStatus, long msgLocalTime) {
            msgType = 1;

            baseMessage.friendId = letter.receiverId;
            baseMessage.sendOrReceive = 1;
            baseMessage.msgStatus = 1;
            baseMessage.type = letter.type;
            baseMessage.msgText = letter.content;
            baseMessage.msgLocalTime = msgLocalTime;
            baseMessage.msgOnlineTime = letter.serverTime;
            baseMessage.sendStatus = sendStatus;
            baseMessage.version = letter.version;
            baseMessage.miniVersion = letter.miniVersion;
            baseMessage.extra1 = letter.extra1;

            userInfo.followStatus = orign.followStatus;
            userInfo.lastMsg = orign.lastMsg;
            userInfo.userId = orign.userId;
            userInfo.level = orign.level;
            userInfo.icon = orign.icon;
            userInfo.lastMsgTime = baseMessage.msgOnlineTime;
            userInfo.lastMsgType = baseMessage.type;
            userInfo.userNickName = orign.userNickName;
            userInfo.userSex = orign.userSex;
            userInfo.verifyType = orign.verifyType;
            userInfo.userType = msgType;
        }

        /**
         * sendOrReceive chooses the peer: 1 takes letter.rid, and any other value takes
         * letter.sid, for both friendId and userId. For example, a letter with sendOrReceive 2
         * from sid "u1" is keyed by "u1".
         */
        public PureMsg(LetterMsg letter, int sendOrReceive, int msgStatus, int sendStatus) {
            msgType = 1;

            baseLetterMsgContent = letter;

            baseMessage.msgText = letter.content;
            baseMessage.friendId = sendOrReceive == 1 ? letter.rid : letter.sid;
            baseMessage.msgLocalTime = letter.localTime;
            // letter.time must be a decimal number. Otherwise Long.parseLong throws
            // NumberFormatException and the constructor fails, unlike the sex field below, which
            // falls back to a default.
            baseMessage.msgOnlineTime = Long.parseLong(letter.time);
            baseMessage.type = letter.type;
            baseMessage.sendOrReceive = sendOrReceive;
            baseMessage.extra = letter.extra;
            baseMessage.msgStatus = msgStatus;
            baseMessage.version = letter.version;
            baseMessage.miniVersion = letter.miniversion;
            baseMessage.extra1 = letter.extra1;
            baseMessage.sendStatus = sendStatus;

            userInfo.userId = sendOrReceive == 1 ? letter.rid : letter.sid;
            userInfo.userNickName = letter.uname;
            // A sex string that is null or not numeric becomes DataDef.MINUS_ONE instead of
            // failing.
            try {
                userInfo.userSex = Integer.parseInt(letter.sex);
            } catch (NumberFormatException ignored) {
                userInfo.userSex = DataDef.MINUS_ONE;
            }
            userInfo.icon = letter.face;
            userInfo.verifyType = letter.verify;
            userInfo.followStatus = letter.relation;
            userInfo.level = letter.level;
            userInfo.lastMsg = letter.content;
            userInfo.lastMsgTime = Long.parseLong(letter.time);
            userInfo.userType = msgType;
            userInfo.lastMsgType = baseMessage.type;
            // Normalised to 0 or 1: only an exact 1 is kept as 1.
            userInfo.ridSendToSid = letter.ridSendToSid == 1 ? 1 : 0;
            userInfo.age = letter.age;
            userInfo.redDot = letter.redDot;
            userInfo.offOn = letter.offOn;

            // Only received messages of type 24 carry a gift expiry. Their extra is parsed, and
            // its expire value becomes lastGiftTime. A number format failure is printed and leaves
            // lastGiftTime unchanged.
            if (letter.type == 24 && sendOrReceive == 2) {
                MessageTools.ChatGiftMsg giftMsg = MessageTools.parseChatGiftMsg(letter.extra);
                if (giftMsg != null) {
                    try {
                        userInfo.lastGiftTime = Long.parseLong(giftMsg.expire);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * System message: always received, with sendOrReceive 2 and local time 0. The sender sid
         * becomes both friendId and userId, and msgId is kept.
         */
        public PureMsg(LetterSysMsgContent letter, int msgStatus) {
            msgType = 2;

            baseMessage.friendId = letter.sid;
            baseMessage.type = letter.type;
            baseMessage.extra = letter.extra;
            baseMessage.msgStatus = msgStatus;
            baseMessage.sendOrReceive = 2;
            baseMessage.msgLocalTime = 0;
            baseMessage.extra1 = letter.extra1;
            baseMessage.version = letter.version;
            baseMessage.miniVersion = letter.miniversion;
            baseMessage.msgOnlineTime = Long.parseLong(letter.time);
            baseMessage.msgText = letter.content;
            baseMessage.msgId = letter.msgId;

            userInfo.userId = letter.sid;
            userInfo.lastMsgTime = baseMessage.msgOnlineTime;
            userInfo.lastMsgType = baseMessage.type;
            userInfo.userType = msgType;
        }

        /**
         * Group message: userInfo describes the group, with userId set to gid and userType 4,
         * while baseMessage.friendId is the sending member. The time string is parsed once and
         * reused for msgOnlineTime.
         */
        public PureMsg(GroupMsg letter, int msgStatus, int sendOrReceive, int sendStatus) {
            msgType = 4;

            baseLetterMsgContent = letter;

            userInfo.userId = letter.gid;
            userInfo.lastMsg = letter.content;
            userInfo.lastMsgTime = Long.parseLong(letter.time);
            userInfo.userType = 4;
            userInfo.lastMsgType = letter.type;

            baseMessage.groupId = letter.gid;
            baseMessage.msgText = letter.content;
            baseMessage.friendId = letter.sid;
            baseMessage.msgLocalTime = letter.localTime;
            baseMessage.msgOnlineTime = userInfo.lastMsgTime;
            baseMessage.type = letter.type;
            baseMessage.extra = letter.extra;
            baseMessage.msgStatus = msgStatus;
            baseMessage.version = letter.version;
            baseMessage.miniVersion = letter.miniversion;
            baseMessage.extra1 = letter.extra1;
            baseMessage.sendOrReceive = sendOrReceive;
            baseMessage.sendStatus = sendStatus;
        }

        /**
         * IM message wrapper; msgType 11 routes it to the IM paths of both the send and receive
         * consumers.
         */
        public PureMsg(IMMsg msg) {
            msgType = 11;
            imMsg = msg;
            imMsgControl = null;
        }

        /**
         * Session wrapper with the same msgType 11; imMsg stays null.
         */
        public PureMsg(IMSession msg) {
            msgType = 11;
            imSession = msg;
        }

        /**
         * Six-argument form with msgType 7: from fills both userInfo.userId and
         * baseMessage.groupId, and isSend is stored as msgStatus.
         */
        public PureMsg(String from, String rid, int type, String content, int isSend, long msgTime) {
            msgType = 7;

            userInfo.userId = from;
            baseMessage.groupId = from;
            baseMessage.friendId = rid;
            baseMessage.type = type;
            baseMessage.msgText = content;
            baseMessage.msgStatus = isSend;
            baseMessage.msgOnlineTime = msgTime;
        }

        /**
         * Required by Parcelable; rebuilds each object through the Parcel constructor.
         */
        public static final Creator<PureMsg> CREATOR = new Creator<PureMsg>() {
            @Override
            public PureMsg createFromParcel(Parcel in) {
                return new PureMsg(in);
            }

            @Override
            public PureMsg[] newArray(int size) {
                return new PureMsg[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here defines the layout that PureMsg(Parcel) reads back.
            dest.writeInt(msgType);
            dest.writeParcelable(userInfo, flags);
            dest.writeParcelable(baseMessage, flags);
            dest.writeParcelable(baseLetterMsgContent, flags);
            dest.writeParcelable(imMsg, flags);
            dest.writeParcelable(imMsgControl, flags);
            dest.writeParcelable(imSession, flags);
        }
    }

    /**
     * Listeners registered through registerNotify. Every call to them is made while holding the
     * notifyMap monitor, and onUserRemoved is posted to the main thread.
     */
    public interface DataOperateNotify {
        void onUserChanged(UserInfo user);

        void onUserAdded(UserInfo user);

        void onUserRemoved(UserInfo user);

        void onRelationChanged(String userId, int relation, int isApplyFollow);

        void onConversationChanged(int action, ArrayList<String> userIds);
    }

    /**
     * Parcelable per-user unread summary. The Parcel constructor and writeToParcel must keep the
     * same field order: userId, unReadCount, relation, onlineTime.
     */
    public static class UnReadMsgInfo implements Parcelable {
        public String userId;
        public int   unReadCount;
        public int   relation;
        public long onlineTime;

        public UnReadMsgInfo() {
        }

        protected UnReadMsgInfo(Parcel in) {
            userId = in.readString();
            unReadCount = in.readInt();
            relation = in.readInt();
            onlineTime = in.readLong();
        }

        public static final Creator<UnReadMsgInfo> CREATOR = new Creator<UnReadMsgInfo>() {
            @Override
            public UnReadMsgInfo createFromParcel(Parcel in) {
                return new UnReadMsgInfo(in);
            }

            @Override
            public UnReadMsgInfo[] newArray(int size) {
                return new UnReadMsgInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeInt(unReadCount);
            dest.writeInt(relation);
            dest.writeLong(onlineTime);
        }
    }

    /**
     * Callback base with empty defaults, so a caller overrides only the hooks its queries actually
     * call.
     */
    public static abstract class DataControllCb {
        public void onCount(int count, int table) {
        }

        public void onUserInfo(int table, UserInfo info, String userId) {
        }

        public void onUnReadMsgList(int table, List<UnReadMsgInfo> list) {
        }

        public void onPagedUsers(int table, List<UserInfo> users) {
        }

        public void onUnReadMsgs(List<UnReadMsgInfo> list) {
        }

        public void onBoolResult(boolean result) {
        }

        public void onFollowers(ArrayList<UserInfo> userInfos) {
        }

        public void onUserInfos(ArrayList<UserInfo> userInfos) {
        }

        public void onUnReadMsgsPaged(List<UnReadMsgInfo> list) {
        }

        public void onMessageRecord(int page, int offset, MessageRecord record) {
        }

        public void onUserList(int page, int offset, ArrayList<UserInfo> list) {
        }

        public void onUserListByKey(String key, ArrayList<UserInfo> list) {
        }

        public void onSuccess(boolean result) {
        }

        public void onBaseMessage(int table, BaseMessage message) {
        }

        public void onMessages(List<BaseMessage> list) {
        }

        public void onStringUsers(String key, ArrayList<UserInfo> userInfos) {
        }

        public void onFlag(boolean flag) {
        }

        public void onStatus(boolean status) {
        }

        public void onMessagesAlt(List<BaseMessage> messageList) {
        }
    }

    /**
     * Fed by the receive consumer with incoming IM messages and control updates.
     */
    public interface CMIMMsgReceiver {
        void onMessageReceived(IMMsg msg);

        void onControlReceived(IMMsgControl ctl, boolean updateSuccess);
    }

    public interface CMIMSendCallback {
    }

    /**
     * Receives sessions from the receive and send consumers and from UnreadDecreaseResultReceiver.
     */
    public interface CMIMSessionReceiver {
        void onSessionReceived(IMSession session);
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps later calls lock-free, and the
     * second test inside the class lock stops two threads from both constructing an instance.
     */
    public static DataController getInstance() {
        if (instance == null) {
            synchronized (DataController.class) {
                if (instance == null) {
                    instance = new DataController();
                }
            }
        }
        return instance;
    }

    /**
     * The first registration wins: a listener already in the map keeps its old id list, and the
     * new one is ignored. A null list is stored as an empty list, which onUserRelationChanged
     * treats as all users, so the map never holds a null value.
     */
    public final void registerNotify(DataOperateNotify notify, List<String> userIds) {
        synchronized (notifyMap) {
            List<String> list = notifyMap.get(notify);
            if (list != null)
                return;
            if (userIds == null) {
                userIds = new ArrayList<>();
                notifyMap.put(notify, userIds);
            } else {
                notifyMap.put(notify, userIds);
            }
        }
    }

    /**
     * A null listener is ignored, and removing an unknown listener leaves the map as it was.
     */
    public final void unregisterNotify(DataOperateNotify notify) {
        if (notify == null)
            return;
        synchronized (notifyMap) {
            notifyMap.remove(notify);
        }
    }

    /**
     * Queues the message for the send consumer; nothing is queued if the task is null.
     */
    public final void sendMessage(PureMsg msg) {
        if (sendTask != null) {
            sendTask.add(msg);
        }
    }

    /**
     * Queues the message for the receive consumer; nothing is queued if the task is null.
     */
    public final void receiveMessage(PureMsg msg) {
        if (receiveTask != null) {
            receiveTask.add(msg);
        }
    }

    /**
     * The conversation follow status is always updated for every id. Listeners are notified only
     * when exactly one id is given: that id's account is fetched, and its isApplyFollow is passed
     * along. userIds must be non-null.
     */
    public final void onUserRelationChanged(final List<String> userIds, final int relation) {
        // A one-element array lets the anonymous callback store isApplyFollow in a local variable.
        final int[] model = new int[1];
        model[0] = 0;
        if (userIds.size() == 1) {
            AccountActionUtil.getAccountInfo(userIds.get(0), new AsyncActionCallback() {
                @Override
                public void onResult(int status, Object data) {
                    if (status == 1) {
                        AccountInfo info = (AccountInfo) data;
                        String log = String.format("queryAnchorInfo userId[%s] nickname[%s] follow[%d]",
                                info.uid,
                                info.nickName,
                                info.followType);
                        model[0] = info.isApplyFollow;
                        synchronized (notifyMap) {
                            // A listener with an empty list hears every changed id, and one with a
                            // list hears only the ids present in both lists. For example, a
                            // listener registered for ["a","b"] and a change for ["b"] gets
                            // onRelationChanged("b", relation, isApplyFollow) once. Because
                            // registerNotify never stores null, the second loop always has a list.
                            for (DataOperateNotify notify : notifyMap.keySet()) {
                                if (notify != null) {
                                    List<String> list = notifyMap.get(notify);
                                    if (list == null || list.isEmpty()) {
                                        for (String userId : userIds) {
                                            notify.onRelationChanged(userId, relation, model[0]);
                                        }
                                    }
                                    for (String userId : list) {
                                        if (userIds.indexOf(userId) != -1) {
                                            notify.onRelationChanged(userId, relation, model[0]);
                                        }
                                    }
                                }
                            }
                        }
                        LogHelper.d("DataController", log);
                    }
                }
            });
        }
        LogHelper.d("DataController", "onUserRelationChanged");
        // Runs straight after the account lookup is started, regardless of how the lookup ends.
        ConversationManager.getInstance().updateFollowStatus(userIds, relation);
    }

    /**
     * An empty or null userId returns without calling the callback. Otherwise the callback always
     * gets the table and userId back, with the UserInfo on success or null on failure.
     */
    public final void queryUserInfo(final String userId, final int table, final DataControllCb callback) {
        if (TextUtils.isEmpty(userId))
            return;

        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", userId);
        intent.putExtra("request_database", table);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    // Even on success, dUser is null if the bundle has no result_data entry.
                    UserInfo dUser = (UserInfo)resultData.getParcelable("result_data");
                    if (callback != null) {
                        callback.onUserInfo(table, dUser, userId);
                    }
                } else {
                    if (callback != null) {
                        callback.onUserInfo(table, null, userId);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 1);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * A null or empty id list answers onUnReadMsgList(db, null) at once, without a service
     * request.
     */
    public final void queryUserList(int db, ArrayList<String> userIds, final DataControllCb callback) {
        if (userIds == null || userIds.isEmpty()) {
            if (callback != null)
                callback.onUnReadMsgList(db, null);
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_database", db);
        // Stored with putStringArrayListExtra, so it is read back with getStringArrayListExtra.
        // Other methods here pass an ArrayList through the Serializable putExtra overload instead.
        intent.putStringArrayListExtra("request_param", userIds);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    ArrayList<UnReadMsgInfo> unReadMsgInfos = resultData.getParcelableArrayList("result_data");
                    if (callback != null) {
                        callback.onUnReadMsgList(db, unReadMsgInfos);
                    }
                } else {
                    if (callback != null) {
                        callback.onUnReadMsgList(db, null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 3);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Page and offset go under request_page and request_offset. Only a success reaches the
     * callback, through onUnReadMsgs.
     */
    @Deprecated
    public final void queryPagedList(final int page, final int offset, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_page", page);
        intent.putExtra("request_offset", offset);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    ArrayList<UnReadMsgInfo> unReadMsgInfos = resultData.getParcelableArrayList("result_data");
                    if (callback != null) {
                        callback.onUnReadMsgs(unReadMsgInfos);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 22);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Same extras as queryPagedList but with request type 68. A non-1 code calls nothing, and the
     * result goes to onUnReadMsgsPaged.
     */
    public final void queryPagedUnreadMsgs(final int page, final int offset, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_page", page);
        intent.putExtra("request_offset", offset);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    List<UnReadMsgInfo> infos = resultData.getParcelableArrayList("result_data");
                    if (callback != null) {
                        callback.onUnReadMsgsPaged(infos);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 68);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * userIds and flag go through the Serializable putExtra overload, because an Integer is not
     * unboxed when the overload is chosen, so both are stored as Serializable extras. On success
     * every registered listener gets onConversationChanged(type, userIds); a failure notifies no
     * listener.
     */
    public final void updateConversationType(final int type, final ArrayList<String> userIds, final Integer flag) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_userid", userIds);
        intent.putExtra("request_param", type);
        intent.putExtra("request_type", 5);
        intent.putExtra("request_conv_type", flag);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    synchronized (notifyMap) {
                        for (DataOperateNotify notify : notifyMap.keySet()) {
                            if (notify != null) {
                                notify.onConversationChanged(type, userIds);
                            }
                        }
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Always sends request_page_num 1. The callback gets followType back as its table argument,
     * with the list on success or null on failure.
     */
    public final void queryFollowList(final int followType, final int page, final int offset, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_follow", followType);
        intent.putExtra("request_page", page);
        intent.putExtra("request_offset", offset);
        intent.putExtra("request_page_num", 1);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    List<UserInfo> infos = resultData.getParcelableArrayList("result_data");
                    if (callback != null) {
                        callback.onPagedUsers(followType, infos);
                    }
                } else {
                    if (callback != null) {
                        callback.onPagedUsers(followType, null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);

        intent.putExtra("request_type", 6);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * deleteResource goes under request_msg_content, and the id list goes as a Serializable extra.
     * The callback gets onSuccess(true) only for code 1.
     */
    public final void deleteMessages(final ArrayList<String> idsToDelete, final boolean deleteResource, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_msg_content", deleteResource);
        intent.putExtra("request_param", idsToDelete);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(false);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);

        intent.putExtra("request_type", 9);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * shouldMsg goes under request_msg_content, and the result goes to onBoolResult.
     */
    public final void markMessagesRead(final ArrayList<String> idsToRead, final boolean shouldMsg, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_msg_content", shouldMsg);
        intent.putExtra("request_param", idsToRead);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    if (callback != null) {
                        callback.onBoolResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onBoolResult(false);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);

        intent.putExtra("request_type", 38);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * No receiver is attached, so neither completion nor failure is reported.
     */
    public final void deleteConversations(final ArrayList<String> idsToDelete) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", idsToDelete);

        intent.putExtra("request_type", 34);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * 加载消息列表，同一时间只处理一个请求
     */
    public final void loadMessages(String peerId, int pageNum, int unReadNum, final AsyncActionCallback asyncActionCallback){
        // Calls that arrive while a request is outstanding return without ever calling their
        // callback. Page 1 resets the cursor, so the first request carries -1 and null. Later
        // pages send the onLineTime and msgId recorded from the previous page's last item.
        if(requesting){
            return;
        }
        requesting=true;
        if (pageNum == 1){
            lastOnlineTime = -1;
            lastMsgId = null;
        }
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", peerId);
        // unReadNum goes under request_page and pageNum under request_page_num, the same pairing
        // queryMessageList uses.
        intent.putExtra("request_page", unReadNum);
        intent.putExtra("request_page_num", pageNum);
        intent.putExtra("request_msg_time", lastOnlineTime);
        intent.putExtra("request_msg_id", lastMsgId);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 1){
                    // The cursor advances only when a callback is present and the page is
                    // non-empty. For example, a page of 20 whose last IMMsg has onLineTime 1000
                    // and msgId "m20" makes the next call send 1000 and "m20".
                    if (asyncActionCallback != null){
                        XListData xbaseData = (XListData)resultData.getParcelable("result_data");
                        if (xbaseData != null){
                            if (xbaseData.getList() != null && xbaseData.getList().size() > 0){
                                IMMsg lastMsg =  (IMMsg)xbaseData.getList().get(xbaseData.getList().size() - 1);
                                lastOnlineTime = lastMsg.onLineTime;
                                lastMsgId = lastMsg.msgId;
                            }
                            asyncActionCallback.onResult(1, xbaseData);
                        }else {
                            asyncActionCallback.onResult(2, null);
                        }
                    }
                }else {
                    if (asyncActionCallback != null){
                        asyncActionCallback.onResult(2, null);
                    }
                }
                // Cleared on every delivered result, success or failure, so the next loadMessages
                // call can run.
                requesting = false;
            }
        };
        intent.putExtra("result_call_back", receiver);
        intent.putExtra("request_type", 72);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Request type 86 carries the IMMsg, its msgId and the peer uid. The callback learns only
     * status 1 or 2, never any data.
     */
    public final void sendImMessage(String uid, String msgId, IMMsg imMsg, final AsyncActionCallback asyncActionCallback){
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", imMsg);
        intent.putExtra("request_msg_id", msgId);
        intent.putExtra("request_userid", uid);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 1){
                    if (asyncActionCallback != null){
                        asyncActionCallback.onResult(1, null);
                    }
                }else {
                    if (asyncActionCallback != null){
                        asyncActionCallback.onResult(2, null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", receiver);
        intent.putExtra("request_type", 86);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Paged list request with type 82. A success that carries no XListData is reported as status
     * 2.
     */
    public final void queryMessageList(int pageNum, int unReadNum, final AsyncActionCallback asyncActionCallback){
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_page", unReadNum);
        intent.putExtra("request_page_num", pageNum);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 1){
                    if (asyncActionCallback == null){
                        return;
                    }
                    XListData xbaseData = (XListData)resultData.getParcelable("result_data");
                    if (xbaseData != null){
                        asyncActionCallback.onResult(1, xbaseData);
                    }else {
                        asyncActionCallback.onResult(2, null);
                    }
                }else {
                    if (asyncActionCallback == null){
                        return;
                    }
                    asyncActionCallback.onResult(2, null);
                }
            }
        };
        intent.putExtra("result_call_back", receiver);
        intent.putExtra("request_type", 82);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Request type 87. A success without a UserInfo is reported as status 2, so status 1 always
     * comes with a non-null UserInfo.
     */
    public final void getUserInfoAsync(String userId, final AsyncActionCallback asyncActionCallback){
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", userId);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 1){
                    if (asyncActionCallback == null){
                        return;
                    }
                    UserInfo userInfo = (UserInfo)resultData.getParcelable("result_data");
                    if (userInfo != null){
                        asyncActionCallback.onResult(1, userInfo);
                    }else {
                        asyncActionCallback.onResult(2, null);
                    }
                }else {
                    if (asyncActionCallback == null){
                        return;
                    }
                    asyncActionCallback.onResult(2, null);
                }
            }
        };
        intent.putExtra("result_call_back", receiver);
        intent.putExtra("request_type", 87);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Sends 0 under request_param and the peer under request_userid, with request type 83.
     */
    public final void clearUnreadCount(String peerId){
        final AsyncActionCallback callback = null;
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_userid", peerId);
        intent.putExtra("request_param", 0);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 1){
                    if (callback != null){
                        callback.onResult(1, null);
                    }
                }else {
                    if (callback != null){
                        callback.onResult(2, null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", receiver);
        intent.putExtra("request_type", 83);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * The ids go as a String array. Page and offset are passed back unchanged to onMessageRecord,
     * with a null record on failure.
     */
    public final void queryMessageRecords(int table, String[] ids, final int page, final int offset, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_database", table);
        intent.putExtra("request_param", ids);
        intent.putExtra("request_page", page);
        intent.putExtra("request_offset", offset);
        intent.putExtra("request_page_num", 1);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    if (callback != null) {
                        MessageRecord msgRecord = resultData.getParcelable("result_data");
                        callback.onMessageRecord(page, offset, msgRecord);
                    }
                } else {
                    if (callback != null) {
                        callback.onMessageRecord(page, offset, (MessageRecord) null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 20);
        DataJobIntentService.enqueue(context, intent);
    }

    // 删除 180 天前的消息
    public final void deleteExpiredMessages() {
        // Does nothing when no account is logged in. The cutoff is now minus 15552000000 ms, which
        // is 180 × 86,400,000.
        if (!AccountManager.getInstance().isLoggedIn())
            return;
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", System.currentTimeMillis() - 15552000000L);
        intent.putExtra("request_type", 71);
        DataJobIntentService.enqueue(context, intent);
    }

    public final void queryMessageRecordsOf(int table, String id, final int page, final int offset, final DataControllCb callback) {
        // Wraps the single id in a one-element array and reuses queryMessageRecords.
        queryMessageRecords(table, new String[] {id}, page, offset, callback);
    }

    /**
     * type goes under request_param and content under request_msg_content. The attached receiver
     * reports nothing back.
     */
    public final void addGroupMessage(int type, String groupId, String userId, long localTime, String content, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", type);
        intent.putExtra("request_userid", userId);
        intent.putExtra("request_msg_time", localTime);
        intent.putExtra("request_msg_content", content);
        intent.putExtra("request_gid", groupId);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 21);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * localTime, onlineTime and time go under result_local_time, time_online and result_time, and
     * type goes under request_param.
     */
    public final void saveMessageRecord(int table, String userId, long time, long onlineTime, long localTime, String content, int type, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_database", table);
        intent.putExtra("result_local_time", localTime);
        intent.putExtra("time_online", onlineTime);
        intent.putExtra("request_userid", userId);
        intent.putExtra("result_time", time);
        intent.putExtra("request_param", type);
        intent.putExtra("request_msg_content", content);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    resultData.getInt("result_data");
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 23);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Enqueues a bare type-24 request with no payload and no receiver.
     */
    public final void enqueueEmptyRequest() {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 24);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Runs synchronously on the caller's thread against MsgContentManager. When the first element
     * of the returned pair is anything but 1, the second element is cached for uid before it is
     * returned.
     */
    public static long getMsgContentIndex(String uid) {
        MsgContentManager manager = MsgContentManager.getInstance();

        long result[] = manager.queryLastOnlineTime(uid);
        if(result[0] != 1)
        {
            manager.cacheOnlineTime(uid, result[1]);
        }
        return result[1];
    }

    /**
     * A synchronous lookup on the caller's thread, with no caching step.
     */
    public static long getSysMsgIndex(String uid) {
        SysMsgManager manager = SysMsgManager.getInstance();
        return manager.getLastDisplayTime(uid);
    }

    /**
     * Same pattern as getMsgContentIndex, but against GroupMsgManager and keyed by gid.
     */
    public static long getGroupMsgIndex(String gid) {
        GroupMsgManager manager = GroupMsgManager.getInstance();
        long result[] = manager.getLastOnlineTime(gid);
        if(result[0] != 1)
        {
            manager.cacheOnlineTime(gid, result[1]);
        }
        return result[1];
    }

    /**
     * callback is used without a null check, so it must be non-null. It always gets the table
     * back, with the message on success or null on failure.
     */
    public final void queryBaseMessage(int table, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_database", table);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    BaseMessage message = resultData.getParcelable("result_data");
                    callback.onBaseMessage(table, message);
                } else {
                    callback.onBaseMessage(table, (BaseMessage) null);
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 37);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Stored with putParcelableArrayListExtra; purge goes under request_msg_content.
     */
    public final void updateUserInfos(final ArrayList<UserInfo> userInfos, final boolean purge) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 39);
        intent.putParcelableArrayListExtra("request_param", userInfos);
        intent.putExtra("request_msg_content", purge);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * The id goes under request_gid and the JSON under request_param.
     */
    public final void setGroupSetting(@NonNull String userId, @NonNull String json) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 40);
        intent.putExtra("request_gid", userId);
        intent.putExtra("request_param", json);
        DataJobIntentService.enqueue(context, intent);
    }

    public final void leaveGroup(@NonNull String groupId) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 41);
        intent.putExtra("request_gid", groupId);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Key mapping: type goes to request_param, lastMsgType to result_msg_type, lastMsg to
     * result_userid, json to request_msg_content and tip to time_online.
     */
    public final void recordGroupEvent(String groupId, String userId, int type, String lastMsg, int lastMsgType, String json, long tip) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 48);
        intent.putExtra("request_gid", groupId);
        intent.putExtra("request_userid", userId);
        intent.putExtra("request_param", type);
        intent.putExtra("result_msg_type", lastMsgType);
        intent.putExtra("result_userid", lastMsg);
        intent.putExtra("request_msg_content", json);
        intent.putExtra("time_online", tip);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * bo.buildUserInfo() runs on the caller's thread before enqueueing, so bo must be non-null.
     */
    public final void updateGroupDetail(GroupDetailBo bo) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 49);
        intent.putExtra("request_param", bo.buildUserInfo());
        DataJobIntentService.enqueue(context, intent);
    }

    public final void clearGroupMessages(String userId) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", userId);
        intent.putExtra("request_type", 53);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * The result is a JSON string that DataExchangeUtil.takeList turns into a list. Page and
     * offset are passed back, with null on failure, and a null callback skips everything.
     */
    public final void queryGroupUsers(final int page, final int offset, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_page", page);
        intent.putExtra("request_offset", offset);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (callback != null) {
                    if (resultCode == 1) {
                        String json = resultData.getString("result_data");
                        ArrayList<UserInfo> userInfos = DataExchangeUtil.takeList(json);
                        callback.onUserList(page, offset, userInfos);
                    } else {
                        callback.onUserList(page, offset, (ArrayList<UserInfo>) null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 51);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * No request_param is sent; the whole request is the type-55 tag.
     */
    public final void queryRecentContacts(final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (callback != null) {
                    ArrayList<UserInfo> userInfos = null;
                    if (resultCode == 1) {
                        userInfos = resultData.getParcelableArrayList("result_data");
                        callback.onUserInfos(userInfos);
                    } else {
                        callback.onUserInfos(null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        intent.putExtra("request_type", 55);
        DataJobIntentService.enqueue(context, intent);
    }

    public final void updateUserInfo(UserInfo userInfo) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_type", 56);
        intent.putExtra("request_param", userInfo);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Static and synchronous: it calls AccountDataManager directly on the caller's thread instead
     * of going through the service.
     */
    public static void deleteAccounts(List<String> list) {
        AccountDataManager db = AccountDataManager.getInstance();
        db.unfollowAccounts(list);
    }

    /**
     * The id list goes as a Serializable extra, and the result goes to onFollowers, with null on
     * failure.
     */
    public final void queryFollowers(ArrayList<String> orign, final DataControllCb callback) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", orign);
        intent.putExtra("request_type", 67);
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (callback != null) {
                    ArrayList<UserInfo> userInfos = null;
                    if (resultCode == 1) {
                        userInfos = resultData.getParcelableArrayList("result_data");
                        callback.onFollowers(userInfos);
                    } else {
                        callback.onFollowers(null);
                    }
                }
            }
        };
        intent.putExtra("result_call_back", result);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Generic path for any Parcelable payload and request type; no receiver is attached.
     */
    public final void sendRequest(Parcelable request, int type) {
        Intent intent = new Intent();
        intent.setClass(context, DataJobIntentService.class);
        intent.putExtra("request_param", request);
        intent.putExtra("request_type", type);
        DataJobIntentService.enqueue(context, intent);
    }

    /**
     * Copy-on-write: builds a new list that includes the receiver and swaps it in, so a dispatch
     * loop already iterating the old list is unaffected. Duplicates are kept, and a receiver added
     * twice is called twice.
     */
    public final void addMsgReceiver(CMIMMsgReceiver receiver) {
        synchronized (lock) {
            ArrayList<CMIMMsgReceiver> list = messageReceivers == null
                    ? new ArrayList<CMIMMsgReceiver>() : new ArrayList<>(messageReceivers);
            list.add(receiver);
            messageReceivers = list;
        }
    }

    /**
     * Removes one occurrence. A receiver that was never added still causes the list to be replaced
     * by an identical copy.
     */
    public final void removeMsgReceiver(CMIMMsgReceiver receiver) {
        synchronized (lock) {
            if (messageReceivers != null) {
                ArrayList<CMIMMsgReceiver> list = new ArrayList<>(messageReceivers);
                list.remove(receiver);
                messageReceivers = list;
            }
        }
    }

    /**
     * Same copy-on-write swap as addMsgReceiver, for the session listener list.
     */
    public final void addSessionReceiver(CMIMSessionReceiver receiver) {
        synchronized (lock) {
            ArrayList<CMIMSessionReceiver> list = sessionReceivers == null
                    ? new ArrayList<CMIMSessionReceiver>() : new ArrayList<>(sessionReceivers);
            list.add(receiver);
            sessionReceivers = list;
        }
    }

    /**
     * Removes one occurrence by swapping in a copy; this does nothing while the list is still
     * null.
     */
    public final void removeSessionReceiver(CMIMSessionReceiver receiver) {
        synchronized (lock) {
            if (sessionReceivers != null) {
                ArrayList<CMIMSessionReceiver> list = new ArrayList<>(sessionReceivers);
                list.remove(receiver);
                sessionReceivers = list;
            }
        }
    }

}
