/*
 * Routes chat messages between the app and the Rong IM client. Incoming system messages are
 * filtered by LetterUtil, passed to every registered receiver, handed to DataController, and may
 * raise a notification and a report. Outgoing messages are converted to Rong content, marked as
 * sending for every registered sender, and parked in pendingMsgs under getTimeAndContent() until
 * the IM delegate reports back. Video messages are uploaded first and sent only if cancelSending
 * has not flagged them. Gifts and greeting letters go through HttpManager instead, and a 20-slot
 * timestamp queue backs the one-minute send limit.
 */
package com.cmcm.letter.util;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.Presenter.util.MessageConst;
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
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.letter.view.chat.LetterChatMessageHandler;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shortvideo.presenter.LetterVidInfo;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LogUtils;
import com.cmcm.util.NetworkUtil;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.IMManager;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息分发器，单例
 */
public class LetterDispatcher {

    /**
     * Besides tagging logs, this string is the monitor getInstance locks on, so reassigning it
     * changes which lock guards creation of the singleton.
     */
    public static String logTag = "LetterDispatcher";
    /**
     * Created lazily by getInstance and never cleared afterwards.
     */
    private static LetterDispatcher instance = null;

    // id -> 状态（0或1）
    private HashMap<String, Integer> stateMap = new HashMap<>();
    // id -> 消息通知状态（0或1）
    private HashMap<String, Integer> notifyMap = new HashMap<>();

    /**
     * Keyed by getTimeAndContent(), the same string cancelSending rebuilds from msgId plus
     * timeStr. Upload callbacks read the cancel flag and remove the entry while holding this map's
     * monitor, and cancelSending locks it too, so a cancel cannot land between the check and the
     * removal.
     */
    public final ConcurrentHashMap<String, BaseMsg> pendingMsgs = new ConcurrentHashMap<>();

    /**
     * Holds the send timestamps that recordSend fills and isSendLimited reads.
     */
    private final SendMsgPolicy sendPolicy = new SendMsgPolicy();

    /**
     * Every add, remove and iteration in this class locks the list itself; outside code touching
     * these public lists needs the same lock to avoid concurrent modification.
     */
    public List<LetterReceiver> receivers = new ArrayList<>();
    public List<LetterSender> senders = new ArrayList<>();

    /**
     * Read once from cloud config in the constructor, so later config changes do not reach this
     * instance.
     */
    public int cloudSetting = 0;
    private NotifiSettingManager notifiSettings;
    /**
     * Rong delegate that sendToIm hands every outgoing message to.
     */
    public IMManager.IMDelegate imDelegate = null;

    /**
     * Runs once, inside the getInstance lock, so the settings and delegate lookups happen a single
     * time per process.
     */
    private LetterDispatcher() {
        cloudSetting = CloudConfigDefine.getInboxLevel();
        notifiSettings = NotifiSettingManager
            .getInstance(BloodEyeApplication.getInstance());
        imDelegate = IMManager
            .getDelegate(IMManager.IMType.RONGYUN);
    }

    /**
     * 获取分发对象
     */
    public static LetterDispatcher getInstance() {
        // Checking and assigning under one lock keeps two threads from each building an instance.
        synchronized (logTag) {
            if (instance == null) {
                instance = new LetterDispatcher();
            }
            return instance;
        }
    }

    /**
     * 分发系统消息：通知监听者、交给数据模块、按设置弹出通知并上报
     */
    public final void dispatchSysLetter(LetterSysMsgContent msg) {
        // shouldDeliver can queue type 8 messages for background processing; a false result stops
        // here, so no receiver, storage, notification or report happens.
        if (!LetterUtil.shouldDeliver(msg)) {
            return;
        }
        // Code 2 stands when no receiver is registered; otherwise each receiver overwrites it, so
        // the last registered receiver's answer wins, e.g. receivers returning 0 then 1 give 1.
        int code;
        synchronized (receivers) {
            code = 2;
            for (LetterReceiver receiver : receivers) {
                code = receiver.onReceive(msg);
            }
        }
        // The receiver code travels with the message into DataController.
        DataController.getInstance()
            .receiveMessage(new DataController.PureMsg(msg, code));

        //sys msg notifiy
        new StringBuilder("sysLetter offon").append(msg.offon);
        LogUtils.debug();
        // A notification appears only when offon is not 1, canNotify passes, and isTypeEnabled
        // returns false for the sender id.
        if (msg.offon != 1 && canNotify() && !notifiSettings
            .isTypeEnabled(msg.sid)) {
            UserInfo i = new UserInfo();
            i.userId = msg.sid;
            // The title is a string resource chosen by MessageConst for this sender id, not the
            // message's own name.
            i.userNickName = BloodEyeApplication.getInstance().getString(MessageConst.getSystemTitle(i.userId));
            // System messages use user type 2 and notify kind 1; group notifications in
            // notifyGroup use 4 for both.
            i.userType = 2;
            NotificationCommon
                .showLetterNotify(1,
                    i.userNickName, msg.content, i, msg.type);
        }

        // 系统消息进行上报
        {
            // The report carries the message time, a code for the sender id, the raw type and the
            // chat-info type derived from the message.
            int type2 = LetterChatInfo.getMsgType(msg);
            new BaseTracerCacheImpl("shorts_pmessage_re")
                    .put("kid", msg.time)
                    .put("type1", LetterChatAct.getUserIdCode(msg.sid))
                    .put("type2", msg.type)
                    .put("type3", type2)
                    .report();
        }
    }

    /**
     * No duplicate check: adding the same sender twice makes it receive every status callback
     * twice.
     */
    public final void addSender(LetterSender sender) {
        synchronized (senders) {
            senders.add(sender);
        }
    }

    /**
     * Removes only the first entry equal to the argument; null entries are skipped, and a sender
     * added twice needs two calls.
     */
    public final void removeSender(LetterSender sender) {
        synchronized (senders) {
            Iterator<LetterSender> iter = senders.iterator();
            while (iter.hasNext()) {
                LetterSender sd = iter.next();
                if (sd != null && sd.equals(sender)) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * 注册数据监听者
     */
    public final void addReceiver(LetterReceiver receiver) {
        // Like addSender, duplicates are kept, and each duplicate is called on every dispatch.
        synchronized (receivers) {
            receivers.add(receiver);
        }
    }

    /**
     * 删除数据监听者
     */
    public final void removeReceiver(LetterReceiver receiver) {
        // Only the first matching receiver is removed per call.
        synchronized (receivers) {
            Iterator<LetterReceiver> iter = receivers.iterator();
            while (iter.hasNext()) {
                LetterReceiver rev = iter.next();
                if (rev != null && rev.equals(receiver)) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * 发送消息
     */
    public final void sendMsg(final BaseMsg msg, final UserInfo fromUserInfo,
        final IMManager.ActionCallback callback) {
        // A null message is ignored without calling the callback.
        if (msg == null) {
            return;
        }

        // The flag is set on every call, so a message sent again never keeps an earlier value: 1
        // for type 1048587, 0 for every other type.
        if (msg.type == 1048587) {
            msg.isHiddenNotify = 1;
        } else {
            msg.isHiddenNotify = 0;
        }

        // Conversion runs before the relation swap below, so anything toRongContent reads from
        // relation is the unswapped value, while baseMsgToJson for the summary sees the swapped
        // one.
        final MessageContent sendData = MessageTools.toRongContent(msg);
        // The message gets the live senders list itself.
        msg.setSenders(senders);
        msg.setUserInfo(fromUserInfo);
        // 交换50001和50003两种关系值
        if (msg.relation == 50001) {
            msg.relation = 50003;
        } else if (msg.relation == 50003) {
            msg.relation = 50001;
        }

        // If conversion returned null nothing is sent, no sender is told and the callback is not
        // called.
        if (sendData != null) {
            final Conversation.ConversationType convType;
            final String tar;
            final String content;
            // Group sends target gid and build a push text of group name, newline, sender name,
            // colon and content, e.g. "G\nA:hi"; private sends target rid with "A:hi".
            if (msg instanceof GroupMsg) {
                convType = Conversation.ConversationType.GROUP;
                GroupMsg groupMsg = (GroupMsg) msg;
                tar = groupMsg.gid;
                content = new StringBuilder().append(msg.gname).append("\n")
                    .append(msg.uname).append(":").append(msg.content)
                    .toString();
            } else {
                convType = Conversation.ConversationType.PRIVATE;
                tar = msg.rid;
                content = new StringBuilder().append(msg.uname).append(":")
                    .append(msg.content).toString();
            }
            final String summary = MessageTools.baseMsgToJson(msg);

            // atAll wins over atUserIds; a null or empty id list attaches no mention info.
            if (msg.atAll) {
                MentionedInfo mentionedInfo = new MentionedInfo(MentionedInfo.MentionedType.ALL, null, null);
                sendData.setMentionedInfo(mentionedInfo);
            } else if (msg.atUserIds != null && msg.atUserIds.size() != 0) {
                List<String> mentionedIds = msg.atUserIds;
                // 先不判断这一堆人都是刚刚的群成员
                MentionedInfo mentionedInfo = new MentionedInfo(MentionedInfo.MentionedType.PART, mentionedIds, null);
                sendData.setMentionedInfo(mentionedInfo);
            }

            //将这个数据置成发送中
            synchronized (senders) {
                // Progress 0 tells every sender the message is now sending, before any network
                // work starts.
                for (LetterSender sendr : senders) {
                    sendr.onBaseMsgStatus(msg, 0);
                }
            }

            // The entry must exist before the upload starts, because cancelSending can only flag
            // messages it finds here.
            pendingMsgs.put(msg.getTimeAndContent(), msg);
            // 带视频的消息类型需要先处理视频信息
            if (msg.type == 14 ||
                    msg.type == 1048590 ||
                    msg.type == 1048593) {
                // Types 14, 1048590 and 1048593 carry video info in extra1, which must parse
                // before anything is sent.
                LetterVidInfo vidInfo = MessageTools.parseVidInfo(msg.extra1);
                if (vidInfo == null) {
                    // The entry is dropped before either outcome below, so a message that failed
                    // here can no longer be cancelled.
                    pendingMsgs.remove(msg.getTimeAndContent());
                    msg.setState(261);
                    // When this flag is set, an unparsable extra1 throws. Otherwise the caller
                    // gets an UNKNOWN error.
                    if (CommonConflict.hasConflictA) {
                        throw new IllegalArgumentException("vidJsonStr null");
                    }
                    if (callback != null) {
                        callback.onError(null, RongIMClient.ErrorCode.UNKNOWN);
                    }
                    return;
                }
                // Video already backed by a feed skips the upload and is sent at once.
                if (!vidInfo.needsFeed()) {
                    sendToIm(convType, tar, sendData, content, summary, msg, callback);
                } else {
                    // The listener may fire well after sendMsg returns; a message flagged by
                    // cancelSending is dropped from pendingMsgs in every terminal callback except
                    // onCancel, and gets neither a send nor a callback.
                    vidInfo.upload(new VidInfo.OnUploadListener() {
                        @Override
                        public void onFeedReady(FeedBO feed) {
                            boolean cancelled;
                            synchronized (pendingMsgs) {
                                cancelled = msg.isCancelled.get();
                                pendingMsgs.remove(msg.getTimeAndContent());
                            }
                            if (!cancelled) {
                                // The uploaded video info replaces extra1 on the message before it
                                // goes to the IM client.
                                msg.extra1 = MessageTools.vidInfoToJson(vidInfo);
                                sendToIm(convType, tar, sendData, content, summary, msg, callback);
                            }
                        }

                        @Override
                        public void onUploadFailed(VidInfo.ErrorCode errorCode) {
                            new StringBuilder(" errorCode ").append(errorCode.toString());
                            boolean cancelled;
                            synchronized (pendingMsgs) {
                                cancelled = msg.isCancelled.get();
                                pendingMsgs.remove(msg.getTimeAndContent());
                            }
                            if (!cancelled) {
                                //异常处理1
                                msg.setState(261);
                                if (callback != null) {
                                    callback.onError(null, RongIMClient.ErrorCode.UNKNOWN);
                                }
                            }
                        }

                        @Override
                        public void onProgress(int progress) {
                            // Progress reaches the caller and every sender without a cancel check,
                            // so a cancelled upload can still report progress.
                            if (callback != null) {
                                callback.onProgress(progress);
                            }
                            synchronized (senders) {
                                for (LetterSender sender : senders) {
                                    sender.onBaseMsgStatus(msg, progress);
                                }
                            }
                        }

                        // The upload's own cancel notice is ignored; cancellation works only
                        // through isCancelled in the other callbacks.
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFileError() {
                            //异常处理2
                            boolean cancelled;
                            synchronized (pendingMsgs) {
                                cancelled = msg.isCancelled.get();
                                pendingMsgs.remove(msg.getTimeAndContent());
                            }
                            if (!cancelled) {
                                msg.setState(261);
                                if (callback != null) {
                                    // Unlike upload failure, file errors reach the caller with a
                                    // null error code, so callers must handle a null code.
                                    callback.onError(null, null);
                                }
                            }
                        }
                    });
                }
            } else {
                // Types without video are sent straight to the IM client.
                sendToIm(convType, tar, sendData, content, summary, msg, callback);
            }

        }
    }

    /**
     * 发送礼物
     */
    public final void sendChatGift(final String giftId, final BaseMsg msg, final UserInfo
        fromUserInfo, final AsyncActionCallback
        callback) {
        // Gift sends take no null check on msg; the message gets the live senders list and the
        // sender info first.
        msg.setSenders(senders);
        msg.setUserInfo(fromUserInfo);
        SendChatGiftMessage sendChatGiftMessage = new SendChatGiftMessage(giftId, msg.rid,
            new AsyncActionCallback() {
                @Override
                public void onResult(int reason, Object paydata) {
                    // The caller's callback runs before the state is updated and must not be null.
                    callback.onResult(reason, paydata);
                    // Only reason 1 carries a Result; status 1 releases the message, 0 maps to
                    // 272, 50005 to 258, 50006 to 259, 50007 to 273, and any other status or
                    // reason to 261.
                    if (reason == 1) {
                        SendChatGiftMessage.Result result = (SendChatGiftMessage.Result) paydata;
                        if (result.status == 1) {
                            msg.release();
                        } else if (result.status == 0) {
                            msg.setState(272);
                        } else if (result.status == 50005) {
                            msg.setState(258);
                        } else if (result.status == 50006) {
                            msg.setState(259);
                        } else if (result.status == 50007) {
                            msg.setState(273);
                        } else {
                            msg.setState(261);
                        }
                    } else {
                        msg.setState(261);
                    }
                }
            });
        // The request is queued, and the outcome arrives later through the callback above.
        HttpManager.getInstance().add(sendChatGiftMessage);
    }

    /**
     * 取消正在发送的数据,外部调度取消策略
     */
    public final boolean cancelSending(String msgId, String timeStr) {
        // The key must match getTimeAndContent(), e.g. msgId "a" and timeStr "123" give "a123".
        String key = new StringBuilder().append(msgId).append(timeStr)
            .toString();
        synchronized (pendingMsgs) {
            BaseMsg pending = pendingMsgs.get(key);
            // The entry is only flagged, not removed; in this class the flag is read only by the
            // video upload callbacks, so true means the message was still pending.
            if (pending != null) {
                pending.isCancelled.set(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 发送策略
     * 1分钟内最多20条
     *
     * @return true 表示 到达限制，无法发送。
     */
    public final boolean isSendLimited() {
        // Limited only when all 20 slots are filled and the oldest is under 60000 ms old: 20 sends
        // with the oldest 45 s ago give true, at 61 s ago false, and 19 sends always give false.
        SendMsgPolicy policy = this.sendPolicy;
        long currtm = System.currentTimeMillis();
        Long oldest = policy.timestamps.peek();
        return (policy.timestamps.size() >= 20) && (oldest != null) && (currtm - oldest) < 60000L;
    }

    /**
     * Evicting the head when full keeps the queue at the 20 most recent send times, oldest first,
     * which is what isSendLimited expects.
     */
    private void recordSend() {
        ArrayBlockingQueue<Long> q = sendPolicy.timestamps;
        synchronized (q) {
            if (q.remainingCapacity() == 0) {
                q.poll();
            }
            q.offer(System.currentTimeMillis());
        }
    }

    /**
     * encode content and send to rong
     */
    private void sendToIm(Conversation.ConversationType convType, String tar, final MessageContent sendData, final String content, final String summary, final BaseMsg msg, final IMManager.ActionCallback callback) {
        // The send is counted before the IM call, so sends that later fail also count toward the
        // limit.
        recordSend();
        imDelegate.sendMessage2(convType, tar, sendData, content, summary, new IMManager.ActionCallback() {
            @Override
            public void onSuccess(Message message) {
                // On success the message is released and leaves pendingMsgs before the caller
                // hears of it.
                msg.release();
                pendingMsgs.remove(msg.getTimeAndContent());
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode e) {
                if (e != null) {
                    LogHelper.fileDebug("LETTER", e.name() + e.getMessage());
                }
                //添加本地错误状态
                int setState = 258;
                if (e != null && LetterChatMessageHandler.sendErrorCodeOne == e.getValue()) {
                    setState = e.getValue();
                } else if (e == null || LetterChatMessageHandler.sendErrorCodeTwo != e.getValue()) {
                    setState = 261;
                }
                msg.setState(setState);
                pendingMsgs.remove(msg.getTimeAndContent());
                if (callback != null) {
                    callback.onError(message, e);
                }
            }

            @Override
            public void onProgress(int progress) {
                // Progress fans out to the caller and every sender, as in the upload path.
                if (callback != null) {
                    callback.onProgress(progress);
                }
                synchronized (senders) {
                    for (LetterSender sender : senders) {
                        sender.onBaseMsgStatus(msg, progress);
                    }
                }
            }
        });
    }

    /**
     * 发送SendLetterMessage请求并回调结果
     */
    public final void sendLetter(final SendLetterMessage letterMessage, final
    SendResultInterface listener) {
        // 没网络的时候直接发送失败状态
        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            // Without a network no request is made; the time is stamped locally and the listener
            // gets 257 at once.
            letterMessage.serverTime = System.currentTimeMillis();
            listener.onSendResult(257, letterMessage);
            return;
        }
        letterMessage.setCallback(new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object data) {
                // Codes 2, 261 and 260 end early with a local serverTime stamp: 2 becomes 257, the
                // other two pass through. Any other code treats data as a String result: "200"
                // gives 262, "1" 259, "2" 258, "4" 264, and anything else, null included, 262.
                if (code == 2) {
                    letterMessage.serverTime = System.currentTimeMillis();
                    listener.onSendResult(257, letterMessage);
                    return;
                } else if (code == 261) {
                    letterMessage.serverTime = System.currentTimeMillis();
                    listener.onSendResult(261, letterMessage);
                    return;
                } else if (code == 260) {
                    letterMessage.serverTime = System.currentTimeMillis();
                    listener.onSendResult(260, letterMessage);
                    return;
                }
                String result = (String) data;
                if ("200".equals(result)) {
                    listener.onSendResult(262, letterMessage);
                } else if ("1".equals(result)) {
                    listener.onSendResult(259, letterMessage);
                } else if ("2".equals(result)) {
                    listener.onSendResult(258, letterMessage);
                } else if ("4".equals(result)) {
                    listener.onSendResult(264, letterMessage);
                } else {
                    listener.onSendResult(262, letterMessage);
                }
            }
        });
        // The request runs through HttpManager; the listener is called from the callback set
        // above.
        HttpManager.getInstance().add(letterMessage);
    }

    /**
     * 储存用户的状态（0或1）
     */
    public final synchronized void putState(String id, int state) {
        // Only 0 and 1 are stored; any other value is dropped without an error and leaves the old
        // entry.
        if (state >= 0 && state <= 1) {
            stateMap.put(id, state);
        }
    }

    /**
     * 获取用户的状态
     */
    public final synchronized Integer getState(String id) {
        // Null means no state was stored; notifyGroup treats that the same as 1.
        return stateMap.get(id);
    }

    /**
     * 储存消息通知开启状态的用户
     */
    public final synchronized void putNotify(String id, int state) {
        // Each accepted value posts a resort of the followed messages to the main thread, even
        // when the stored value did not change.
        if (state >= 0 && state <= 1) {
            notifyMap.put(id, state);
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    MsgPresenter.getInstance().followedData.sortMsgs();
                }
            });
        }
    }

    /**
     * 获取消息通知开启状态
     */
    public final synchronized Integer getNotify(String id) {
        return notifyMap.get(id);
    }

    /**
     * 是否启用打开前台弹出Notification
     */
    private static boolean hasSessions() {
        // True when the application counts at least one stopped activity, which makes canNotify
        // refuse.
        return BloodEyeApplication.getInstance().countStoppedActivities() > 0;
    }


    /**
     * 收到群聊消息时显示群聊消息通知
     */
    public final void notifyGroup(GroupMsg msg) {
        // Group notifications follow the same global rules as system ones before the per-group
        // state is checked.
        if (!canNotify()) {
            return;
        }
        // A group with no stored state or state 1 notifies; state 0 suppresses it.
        Integer s = getInstance().getState(msg.gid);
        if (s == null || s == 1) {
            UserInfo fi = new UserInfo();
            fi.userInGroup = msg.gid;
            fi.userId = msg.sid;
            fi.userNickName = msg.uname;
            fi.icon = msg.gicon;
            fi.level = msg.level;
            fi.followStatus = msg.relation;
            fi.verifyType = msg.verify;
            fi.userType = 4;
            // The group name is the title and the sender's profile fields travel in the UserInfo.
            NotificationCommon.showLetterNotify(4,
                msg.gname, msg.content, fi, msg.type);
        }
    }

    /**
     * 是否可以弹出通知：
     * 1，通知开关关闭时不显示，
     * 2，当前时间不允许时不显示，
     * 3，hasSessions()为true时不显示
     */
    public final boolean canNotify() {
        // Checked first, so the time window is only consulted when no stopped activity exists and
        // the global switch is on.
        if (hasSessions() || !notifiSettings.isNotifiOpened()) {
            return false;
        }
        // Hour is 0 to 23 and minute 0 to 59, both local time, passed as-is to the settings' time
        // window.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int min = Calendar.getInstance().get(Calendar.MINUTE);

        return notifiSettings.isAllowedAtTime(hour, min);
    }

    /**
     * 消息发送状态回调
     */
    public interface LetterSender {
        /**
         * letter消息接口回调
         **/
        void onLetterMsgStatus(LetterMsg msg, int progress);

        /**
         * group消息接口回调
         **/
        void onGroupMsgStatus(GroupMsg msg, int progress);

        /**
         * baseMsg 消息回调
         */
        void onBaseMsgStatus(BaseMsg msg, int progress);
    }

    /**
     * 接收消息的监听者
     */
    public interface LetterReceiver {
        //收到LetterMsg
        int onReceive(LetterMsg msg);

        //收到GroupMsg
        int onReceive(GroupMsg msg);

        //收到系统消息
        int onReceive(LetterSysMsgContent msg);

        void onReceiveGreetResp(UserInfo info, SendLetterMessage letterMessage);

        //接收推送的通知消息
        int onReceive(BaseNotificationMsgContent msg);
    }

    /**
     * 异步返回发送结果
     */
    public interface SendResultInterface {
        /**
         * sendLetter ignores the returned UserInfo.
         */
        UserInfo onSendResult(int code, SendLetterMessage msg);
    }

    /**
     * A fair queue of capacity 20; recordSend evicts before offering, so the offer never fails for
     * lack of room.
     */
    public class SendMsgPolicy {
        // 最近发送消息的时间戳，最多20个
        ArrayBlockingQueue<Long> timestamps = new ArrayBlockingQueue<>(20, true);
    }

}
