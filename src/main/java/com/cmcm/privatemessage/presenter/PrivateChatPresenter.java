/*
 * Drives one private chat screen. It fetches the other user's profile and chat terms, loads stored
 * message history page by page, and relays live messages and control updates from DataController,
 * but only those for chatUserId. Live items are posted to handler, so their view callbacks run on
 * the handler's thread, where they are converted to PrivateChatMsg with a bubble type and a
 * show-time flag. Live messages and the first history page share lastMessageTime through
 * convertMessage. Read reports go to the server and to local jobs through DataJobIntentService.
 * The presenter registers with EventBus on construction to log chat actions.
 */
package com.cmcm.privatemessage.presenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.AsyncResultReceiverThree;
import com.cmcm.letter.data.AsyncResultReceiverFour;
import com.cmcm.letter.data.AsyncResultReceiverTwo;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.IMMsg;
import com.cmcm.letter.data.IMMsgControl;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.privatemessage.msg.ChatGetPayMessage;
import com.cmcm.privatemessage.msg.ChatReadReportMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.welsalia.xbean.XListData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

//私信，聊天主页的 信息，数据 获取
public class PrivateChatPresenter implements DataController.CMIMMsgReceiver {
    private String tag = PrivateChatPresenter.class.getSimpleName();

    /**
     * Every use checks for null, so the view may detach at any time and results are then dropped
     * silently.
     */
    public ViewCallback viewCallback;
    /** 正在聊天的用户id */
    public String chatUserId;

    /** 信息分页查询的页码 */
    public int pageIndex = 1;
    /** 信息分页查询的页面大小*/
    public int pageSize = 20;
    /** 是否还有更多 历史信息 */
    public boolean hasMore = false;
    /** 正在加载更多 */
    public boolean loadingMore = false;
    /** 是否已上报过 聊天展示 */
    private boolean showReported = false;
    /**
     * relation and chatType are copied from the latest pay result and added to both tracker
     * events; they stay null until a pay result with data arrives.
     */
    private String relation;
    private String chatType;

    /** 上一条显示时间的信息的 收发时间 */
    public long lastMessageTime;

    /** 是否收到过 付费和用户数据信息 */
    private boolean payResultReceived = false;
    /** 正在请求了 用于控制不能，频繁请求 */
    private volatile boolean requesting = false;
    /** 已收到消息数 */
    public volatile int receivedCount;

    //接口，因为要在里面 显示 更新回调
    public interface ViewCallback {
        void onLoadingChanged(boolean isLoading);

        void onUserInfo(UserInfo userInfo);

        void onPayResult(ChatGetPayMessage.ChatGetPayResult payResult);

        void onMessagesLoaded(List<PrivateChatMsg> privateChatMsgs, int pageIndex, boolean isResendOnReconnect);

        void onControlMessage(IMMsgControl imMsgControl);

        int addTipMessage(PrivateChatMsg chatMsg, int favoriteCnt);

        void onHasMoreChanged(boolean hasMore);

        void onLoadFailed();

        void onNewMessage(PrivateChatMsg privateChatMsg);

        void onMessageExpired(@NotNull String msgId, int messageExpireTimeSec);
    }

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * the presenter. The what codes are: 1 for a new message, 2 for a control update, 3 for the
     * loading state.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only when a view is attached is the message converted, shown, and reported read
                // as type "2" (single message), which also queues a local job for that msgId.
                case 1: {//新的信息
                    IMMsg imMsg = (IMMsg) msg.obj;
                    if (viewCallback != null) {
                        PrivateChatMsg privateChatMsg = new PrivateChatMsg();
                        convertMessage(privateChatMsg, imMsg);
                        viewCallback.onNewMessage(privateChatMsg);

                        reportRead(imMsg.fromUserInfo.userId, "2", imMsg.msgId, imMsg.onLineTime);
                    }
                }
                break;
                case 2: {//UI 出现修改
                    IMMsgControl imMsgControl = (IMMsgControl) msg.obj;
                    // A positive read_time forwards the control. A non-empty msg_id separately
                    // reports expiry with coc_expire, so one control can trigger both calls.
                    if (viewCallback == null) return;
                    if (imMsgControl.read_time > 0) {
                        viewCallback.onControlMessage(imMsgControl);
                    }
                    if (!TextUtils.isEmpty(imMsgControl.msg_id)) {
                        viewCallback.onMessageExpired(imMsgControl.msg_id, imMsgControl.coc_expire);
                    }
                }
                break;
                case 3: {//控制loadingMore 状态
                    if (viewCallback != null) {
                        // obj is unboxed to boolean; in this class only loadMessages posts what 3,
                        // and always with false.
                        viewCallback.onLoadingChanged((boolean)msg.obj);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    public PrivateChatPresenter() {
        // Registration is what lets onEventMainThread receive ReportChatActionEvent.
        EventBus.getDefault().register(this);    }

    /**
     * 加载uid聊天的数据 付费数据
     * @param uid 正在聊天的用户id
     */
    public final void loadChatInfo(final String uid) {
        // chatUserId is set before the checks, so even an empty uid or a dropped call changes
        // which live messages are accepted.
        this.chatUserId = uid;
        if (TextUtils.isEmpty(uid))return;
        // requesting blocks overlapping calls until the pay request's callback clears it; the
        // cached profile lookup never clears it.
        if (requesting)return;
        requesting = true;
        // Reset so that the cached profile lookup below can show a UserInfo until server data
        // arrives. Once onPayResult has run, a later cached result is ignored.
        payResultReceived = false;

        // 加载chat用户信息
        DataController.getInstance().getUserInfoAsync(uid, new AsyncActionCallback() {
            @Override
            public final void onResult(int errorCode, Object chatUserInfo) {
                if (chatUserInfo instanceof UserInfo) {
                    if (viewCallback != null && !payResultReceived) {
                        viewCallback.onUserInfo((UserInfo) chatUserInfo);
                    }
                }
            }
        });
        // 请求服务器，获取chat用户最新信息（主要头像、昵称等）
        ChatGetPayMessage payMessage = new ChatGetPayMessage(uid, new AsyncActionCallback() {
            @Override
            public final void onResult(int errorCode, Object responseObject) {
                // 1 is the same value ChatGetPayMessage.onRawResultContent returns on a successful
                // parse.
                if (errorCode == 1 && responseObject != null && responseObject instanceof ChatGetPayMessage.ChatGetPayResult) {
                    ChatGetPayMessage.ChatGetPayResult payResult = (ChatGetPayMessage.ChatGetPayResult) responseObject;
                    if (payResult.data != null && viewCallback != null) {
                        payResultReceived = true;
                        viewCallback.onPayResult(payResult);
                        // 付费标识
                        relation = payResult.data.relation;
                        chatType = payResult.data.chat_type;
                        // showReported makes shorts_chat_show fire at most once per presenter,
                        // even across repeated loadChatInfo calls.
                        if (!showReported) {
                            showReported = true;
                            new BaseTracerImpl("shorts_chat_show").set("tuid", AccountManager.getInstance().getUid())
                                    .set("to_uid", uid).set("relation", relation).set("chat_type", chatType)
                                    .set("coc", payResult.data.coc).set("is_first", payResult.data.is_first).report();
                        }
                        // 更新本地保存的chat用户信息（昵称、头像等）
                        if (payResult.data != null) {
                            // A new UserInfo built from the server's face and nickname and the
                            // given uid is queued as request type 84 so the stored profile gets
                            // the latest values. is_verified "21" also marks it VIP.
                            UserInfo chatUserInfo = new UserInfo();
                            chatUserInfo.icon = payResult.data.face;
                            chatUserInfo.userNickName = payResult.data.nickname;
                            chatUserInfo.userId = uid;
                            if ("21".equalsIgnoreCase(payResult.data.is_verified)) {
                                chatUserInfo.setVip();
                            }
                            DataController controller = DataController.getInstance();
                            Intent intent = new Intent();
                            intent.setClass(controller.context, DataJobIntentService.class);
                            intent.putExtra("request_param", chatUserInfo);
                            intent.putExtra("result_call_back", new AsyncResultReceiverTwo(controller));
                            intent.putExtra("request_type", 84);
                            DataJobIntentService.enqueue(controller.context, intent);
                        }
                    } else if (viewCallback != null) {
                        // Reached when data is null or no view is attached, but onLoadFailed only
                        // runs when a view is attached.
                        viewCallback.onLoadFailed();
                    }

                    // The whole condition reduces to: data present, relation not "5001", is_first
                    // "1" and chat_type not "2". Example: relation "3", is_first "1", chat_type
                    // "1" passes, while chat_type "2" fails.
                    if ((payResult.data == null || !"5001".equalsIgnoreCase(payResult.data.relation) || !"1".equalsIgnoreCase(payResult.data.is_first) || "2".equalsIgnoreCase(payResult.data.chat_type))
                            && payResult.data != null && !"5001".equalsIgnoreCase(payResult.data.relation) && "1".equalsIgnoreCase(payResult.data.is_first) && !"2".equalsIgnoreCase(payResult.data.chat_type)) {
                        // 首条信件，提示横幅
                        double coc = 0;
                        try {
                            // A non-numeric coc is caught and leaves 0, so no tip is added.
                            // Example: "5" parses to 5.0, which is above 0, so a tip with itemType
                            // 2 is added.
                            coc = Double.parseDouble(payResult.data.coc);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (coc > 0 && viewCallback != null) {// 首条有金币花费，添加提示
                            PrivateChatMsg tipMsg = new PrivateChatMsg();
                            tipMsg.itemType = 2;
                            viewCallback.addTipMessage(tipMsg, 0);
                        }
                    }
                } else if (viewCallback != null) {
                    viewCallback.onLoadFailed();
                }
                // Cleared on each outcome that reaches the end of this callback, which allows
                // loadChatInfo to run again.
                requesting = false;
            }
        });
        HttpManager.getInstance().add(payMessage);
    }

    /**
     * 加载更多消息 包括缓存的
     * @param userId 正在聊天的uid
     */
    public final void loadMessages(String userId) {
        // loadingMore stays true until the callback below clears it, whatever the outcome.
        loadingMore = true;
        DataController.getInstance().loadMessages(userId, pageIndex, pageSize, new AsyncActionCallback() {
            // 提前取次消息的index，因为参数全局变量在callback时可能被改掉
            int index;

            {
                index = pageIndex;
            }

            @Override
            public final void onResult(int errorCode, Object responseObject) {
                if (errorCode == 1 && responseObject instanceof XListData) {
                    try {
                        XListData resultListData = (XListData) responseObject;
                        // hasMore is updated even when the page is empty, and is always sent
                        // through onHasMoreChanged when a view is attached.
                        hasMore = resultListData.hasMore();
                        if (resultListData.getList() != null && resultListData.getList().size() != 0) {
                            List<PrivateChatMsg> loadMsgList = new ArrayList<>();// 用于适配前端，封装每一个消息是否应该显示时间、以及消息气泡的背景样式
                            // lastMessageTime is zeroed so the page's time flags start fresh, then
                            // restored if it was set before. Example: saved 5000, the page leaves
                            // 3000, and 5000 is restored; if saved was 0, the page's last
                            // reference stays.
                            long savedTime = lastMessageTime;
                            lastMessageTime = 0;
                            // Walks the list backwards, so loadMsgList holds the items in reverse
                            // order. The element at the last index is converted first and is
                            // forced to show time.
                            for (int i = resultListData.getList().size() - 1; i >= 0; i--) {
                                PrivateChatMsg privateChatMsg = new PrivateChatMsg();
                                convertMessage(privateChatMsg, (IMMsg) resultListData.getList().get(i));
                                loadMsgList.add(privateChatMsg);
                                if (i == resultListData.getList().size() - 1) {
                                    // 最早的一条消息，必须显示时间
                                    privateChatMsg.showTime = true;
                                }
                            }
                            if (savedTime != 0) {
                                lastMessageTime = savedTime;
                            }
                            if (viewCallback != null) {
                                // isResendOnReconnect is passed as true for every page.
                                viewCallback.onMessagesLoaded(loadMsgList, index, true);
                            }
                        }
                        // Only the first page triggers the bulk read report (type "1"), using the
                        // last-index element's msgId and its onLineTime as the send time.
                        if (index == 1 && resultListData.getList() != null && resultListData.getList().size() != 0) {
                            IMMsg lastMsg = (IMMsg) resultListData.getList().get(resultListData.getList().size() - 1);
                            reportRead(userId, "1", lastMsg.msgId, lastMsg.onLineTime);
                        }
                        if (viewCallback != null) {
                            viewCallback.onHasMoreChanged(hasMore);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                loadingMore = false;
                if (handler != null) {
                    // Posting what 3 with false runs onLoadingChanged on the handler's thread. It
                    // is sent after success, failure and empty pages alike.
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = false;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 转换消息到 PrivateChatMsg，同时将itemType更改
     */
    private void convertMessage(PrivateChatMsg privateChatMsg, IMMsg msg) {
        // Only the fields listed here are copied; any other IMMsg field on privateChatMsg, such as
        // fromUserInfo, keeps its default value.
        privateChatMsg.msgType = msg.msgType;
        privateChatMsg.content = msg.content;
        privateChatMsg.msgStatus = msg.msgStatus;
        privateChatMsg.coc = msg.coc;
        privateChatMsg.cocStatus = msg.cocStatus;
        privateChatMsg.msgId = msg.msgId;
        privateChatMsg.receive = msg.receive;
        privateChatMsg.cocType = msg.cocType;
        privateChatMsg.onLineTime = msg.onLineTime;
        // Bubble type from message type and direction: msgType 1 gives 3 when receive is 1 and 4
        // otherwise; msgType 4 gives 5 or 6 in the same way; any other type gives 0.
        switch (msg.msgType) {
            case 1:
                privateChatMsg.itemType = msg.receive == 1 ? 3 : 4;
                break;
            case 4:
                privateChatMsg.itemType = msg.receive == 1 ? 5 : 6;
                break;
            default:
                privateChatMsg.itemType = 0;
                break;
        }
        // onLineTime is in seconds here (10 * 60 = 600). The reference only moves when a time is
        // shown. Example: reference 1000, a message at 1500 (gap 500) shows no time, then one at
        // 1700 (gap 700) shows time and becomes the new reference. The first message after
        // lastMessageTime is 0 always shows time. Live messages and the first history page share
        // this state; older history pages use their own reference.
        if (msg.onLineTime - lastMessageTime > 10 * 60 || lastMessageTime == 0) {// 相邻两条间隔大于10分钟，才显示时间
            lastMessageTime = msg.onLineTime;
            privateChatMsg.showTime = true;
        } else {
            privateChatMsg.showTime = false;
        }
    }

    /**
     * 上报(读)
     */
    private static void reportRead(String userId, String reportType, String msg_id, long send_time) {
        // An empty argument stops the report before any request is sent.
        if (TextUtils.isEmpty(userId))return;
        if (TextUtils.isEmpty(reportType))return;
        if (TextUtils.isEmpty(msg_id)) return;
        //返回值没有用
        ChatReadReportMessage readReportMessage = new ChatReadReportMessage(userId, reportType, msg_id);
        HttpManager.getInstance().add(readReportMessage);
        // Besides the server request, a local job is queued. For "2" it is request 80, keyed by
        // msg_id and userId with param 1. For "1" it is request 81 with send_time. Any other type
        // gets the server request only.
        if ("2".equalsIgnoreCase(reportType)) {
            DataController controller = DataController.getInstance();
            Intent intent = new Intent();
            intent.setClass(controller.context, DataJobIntentService.class);
            intent.putExtra("request_param", 1);
            intent.putExtra("request_msg_id", msg_id);
            intent.putExtra("request_userid", userId);
            intent.putExtra("result_call_back", new AsyncResultReceiverThree(controller));
            intent.putExtra("request_type", 80);
            DataJobIntentService.enqueue(controller.context, intent);
        } else if ("1".equalsIgnoreCase(reportType)) {
            DataController controller = DataController.getInstance();
            Intent intent = new Intent();
            intent.setClass(controller.context, DataJobIntentService.class);
            intent.putExtra("request_param", send_time);
            intent.putExtra("request_userid", userId);
            intent.putExtra("result_call_back", new AsyncResultReceiverFour(controller));
            intent.putExtra("request_type", 81);
            DataJobIntentService.enqueue(controller.context, intent);
        }
    }

    // IMMsgReceiver
    @Override
    public final void onMessageReceived(IMMsg msg) {//消息，接受后的 更新
        new StringBuilder("onReceiveIMMsg   msg:").append(msg.toString());
        // Messages with no sender id, or from a user other than chatUserId, are dropped.
        // receivedCount counts only the messages that pass these checks, even when handler is
        // null.
        if (msg.fromUserInfo == null || TextUtils.isEmpty(msg.fromUserInfo.userId)) return;

        if (!msg.fromUserInfo.userId.equalsIgnoreCase(chatUserId)) {//对应性
            return;
        }

        if (handler != null) {
            Message handlerMsg = handler.obtainMessage();
            handlerMsg.obj = msg;
            handlerMsg.what = 1;
            handler.sendMessage(handlerMsg);
        }
        receivedCount++;
    }

    @Override//控制信息接收
    public final void onControlReceived(IMMsgControl msgControl, boolean mayNotifyUi) {
        new StringBuilder("onReceiveIMControl   msg:").append(msgControl.toString());
        // Controls for other chats are dropped, and when mayNotifyUi is false nothing else
        // happens.
        if (TextUtils.isEmpty(msgControl.chat_uid)) return;
        if (!msgControl.chat_uid.equalsIgnoreCase(chatUserId)) {
            return;
        }
        if (handler != null && mayNotifyUi) {
            Message handlerMsg = handler.obtainMessage();//通知界面更新
            handlerMsg.obj = msgControl;
            handlerMsg.what = 2;
            handler.sendMessage(handlerMsg);
        }
    }

    /**
     * 上报聊天相关的点击行为
     */
    public void onEventMainThread(ReportChatActionEvent event) {
        // Uses chatUserId, relation and chatType as they are when the event arrives, so they can
        // be null before loadChatInfo and before a pay result has data.
        new BaseTracerImpl("shorts_chat_action").set("action", event.action)
                .set("tuid", AccountManager.getInstance().getUid()).set("to_uid", chatUserId)
                .set("relation", relation).set("chat_type", chatType).report();
    }

    /**
     * Posted through EventBus and delivered to onEventMainThread; action is reported as it is.
     */
    public static class ReportChatActionEvent {
        /** 要上报用户的行为 */
        public int action;
    }
}
