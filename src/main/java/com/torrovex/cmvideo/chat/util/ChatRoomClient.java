/*
 * Entry point for chat room messaging. A static block registers message parsers, and getInstance
 * attaches a receive listener to IMStateMachine. Incoming messages pass a type filter and then go
 * through the parser chain until one handles them. Outgoing messages go through an ownership
 * check, ChatFilterManager and a level probe, are stamped with the watch source, and are handed to
 * the current IM delegate with statistics recorded. joinChatroom and quitChatroom post the local
 * join and leave messages and events around the delegate's room calls.
 */
package com.torrovex.cmvideo.chat.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.AccountUtil;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.ChatFilterManager;
import com.torrovex.cmvideo.chat.IMManager;
import com.torrovex.cmvideo.chat.activity.IMStateMachine;
import com.torrovex.cmvideo.chat.cmim.IMCommon;
import com.torrovex.cmvideo.chat.event.JoinChatroomEvent;
import com.torrovex.cmvideo.chat.msgcontent.BaseContent;
import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LeaveChatroomMsgContent;
import com.torrovex.cmvideo.chat.myvoice.StarJoinChatroomBean;
import com.torrovex.cmvideo.chat.parser.AbMessageParser;
import com.torrovex.cmvideo.chat.parser.MsgParserHelper;
import com.torrovex.cmvideo.chat.stats.IMStats;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRoomClient {

    private static ChatRoomClient instance = null;
    /**
     * Counts send attempts; it is incremented before the delegate call, so attempts that throw are
     * counted too.
     */
    public static int sendCount = 0;
    /**
     * Copy-on-write so the receive loop can iterate while parsers are registered, without a
     * ConcurrentModificationException.
     */
    private static List<AbMessageParser> parsers = new CopyOnWriteArrayList();

    static {
        // Runs once when the class is first loaded, before any instance exists.
        MsgParserHelper.registerParsers();
    }

    private ChatRoomClient() {
    }

    //定义一个可以让外界可以访问的方法，再这个方法里面进行判断，如果对象已经被实例化了就直接返回
    //没有实例化就去实例化对象然后在返回
    public static ChatRoomClient getInstance() {
        if (instance == null) {
            instance = new ChatRoomClient();
        }

        // This runs on every getInstance call, not only the first, so the shared imListener is
        // handed to IMStateMachine each time.
        IMStateMachine.addMessageReceiveListener(instance.imListener);

        return instance;
    }

    /**
     * Same as initIm plus logger setup; any exception while registering message types is printed
     * and swallowed.
     */
    public static void init() {
        CRLog.getInstance();
        KewlLiveLogger.log("ChatRoomClient::init");
        try {
            IMCommon.getInstance().registerMessageTypes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void initIm() {
        try {
            IMCommon.getInstance().registerMessageTypes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for an empty room id. Otherwise the leave message is sent before the quit
     * request, so it goes out while still in the room.
     */
    public final void quitChatroom(String chatroomId, String uid, String userName, String sex, final IMManager.IChatRoomActionListener listener) {
        KewlLiveLogger.log("ChatRoomClient::quitChatroom. chatroomId:" + chatroomId);
        if (TextUtils.isEmpty(chatroomId)) {
            return;
        }
        LeaveChatroomMsgContent content = new LeaveChatroomMsgContent(uid, userName, sex);
        // Marked as mine so sendMessage's ownership check accepts it.
        content.setIsMine(true);
        sendMessage(content, chatroomId);

        CRLog.getInstance();
        final String cid = chatroomId;
        // The action listener is removed on both success and error, so a failed quit still
        // detaches it.
        IMStateMachine.getImDelegate().quitChatRoom2(cid, new IMManager.ActionCallback() {
            @Override
            public void onSuccess(Message message) {
                CRLog.getInstance();
                KewlLiveLogger.log("ChatRoomClient::quitChatroom::success");
                ChatRoomClient.getInstance();
                ChatRoomClient.removeActionListener(listener);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                CRLog.getInstance();
                KewlLiveLogger.log("ChatRoomClient::quitChatroom::failure");
                ChatRoomClient.getInstance();
                ChatRoomClient.removeActionListener(listener);
            }

            @Override
            public void onProgress(int i) {
            }
        });
    }

    /**
     * Does not call the IM service; it records a successful join timed from now and posts local
     * events. JoinCallback calls it after the service reports success.
     */
    public static void joinChatroom(String chatroomId, String uid, String userName, String sex,
                                    String starUid, int guardCount, int lSwitch, int source) {

        boolean cmIMEnabled = IMStateMachine.isCmIm();
        long startTime = SystemClock.elapsedRealtime();
        IMStats.getInstance().recordJoin(cmIMEnabled? IMStats.IMType.CMIM: IMStats.IMType.Rongyun, chatroomId, true, startTime);

        JoinChatroomMsgContent content = new JoinChatroomMsgContent(uid, userName, sex,
                starUid, guardCount, lSwitch, 0, false,
                AccountManager.getInstance().getCurrentAccount().star_is_verified, source);
        content.setIsMine(true);

        EventBus.getDefault().post(new JoinChatroomEvent(content));

        // Only accounts whose star_is_verified is exactly "1", ignoring case, also post the star
        // join bean.
        if("1".equalsIgnoreCase(AccountManager.getInstance().getCurrentAccount().star_is_verified)) {
            StarJoinChatroomBean starJoinChatroomBean = new StarJoinChatroomBean(sex,7,uid,userName,""+content.getCommonData().userLevel);
            starJoinChatroomBean.setIsMine(true);
            EventBus.getDefault().post(starJoinChatroomBean);
        }
    }

    public static void addActionListener(IMManager.IChatRoomActionListener listener) {
        IMStateMachine.getImDelegate().addChatRoomActionListener(listener);
    }

    public static void removeActionListener(IMManager.IChatRoomActionListener listener) {
        IMStateMachine.getImDelegate().removeChatRoomActionListener(listener);
    }

    /**
     * Sends from the current user. Content not marked as mine is rejected with an Error only when
     * CommonConflict.hasConflictA is set; otherwise it passes on. ChatFilterManager can silently
     * drop the message.
     */
    public final void sendMessage(io.rong.imlib.model.MessageContent messageContent, String chatroomId) {

        if (messageContent instanceof BaseContent) {
            BaseContent bc = (BaseContent) messageContent;
            if (!bc.getIsMine()) {
                if (CommonConflict.hasConflictA) throw new Error("Cannot sendMsg, isMine must true!");
            }
        }

        if (!ChatFilterManager.getInstance().shouldSendMessage(chatroomId, messageContent)) {
            return;
        }

        // Levels above 90 trigger a probe report, but the message is still sent.
        if (AccountManager.getInstance().getCurrentAccount().mUserLevel > 90) {
            AccountUtil.reportBugProbe(3, (int) AccountManager.getInstance().getCurrentAccount().mUserLevel);
        }

        sendMessageInternal(messageContent, chatroomId);
    }

    /**
     * Skips the checks in sendMessage; callers of this method bypass the ownership guard and the
     * filter.
     */
    public final void sendMessageInternal(MessageContent content, String chatroomId) {
        KewlLiveLogger.log("ChatRoomClient::sendMsg. chatroomId:" + chatroomId + ", content:" + content.getClass());

        if (content instanceof BaseContent) {
            BaseContent baseContent = (BaseContent) content;
            // The content is forced to mine and stamped with the current WatchSource values before
            // sending.
            baseContent.setIsMine(true);
            baseContent.setWatchSource(WatchSource.getInstance().source);
            baseContent.setWatchSource2(WatchSource.getInstance().stemFrom);
            baseContent.setIdScore(WatchSource.getInstance().idScore);
        }

        IMStats.IMType imType;
        final boolean isCmIMEnabled = IMStateMachine.isCmIm();
        if(isCmIMEnabled) {
            imType = IMStats.IMType.CMIM;
        } else {
            imType = IMStats.IMType.Rongyun;
        }

        try {
            sendCount++;

            // The type is captured here so the callback records the result under the IM type in
            // use when the message was sent.
            final IMStats.IMType callbackType = imType;
            IMStateMachine.getImDelegate().sendMessage2(Conversation.ConversationType.CHATROOM, chatroomId, content,
                    null, null, new IMManager.ActionCallback() {
                        @Override
                        public void onSuccess(Message message) {
                            new StringBuilder("ChatRoomClient::sendMessage:: success").append(content.toString());
                            CRLog.getInstance();
                            KewlLiveLogger.log("ChatRoomClient::sendMessage:: success");
                            IMStats.getInstance().recordSendResult(callbackType, chatroomId, true);
                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                            CRLog.getInstance();
                            KewlLiveLogger.log("ChatRoomClient::sendMessage:: error");
                            IMStats.getInstance().recordSendResult(callbackType, chatroomId, false);
                        }

                        @Override
                        public void onProgress(int i) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // recordSend runs even if sendMessage2 threw, so each call counts as one send in the
        // statistics.
        IMStats.getInstance().recordSend(imType, chatroomId);
    }

    /**
     * Room messages from an IM type other than the current one are dropped; messages from other
     * conversation types pass whatever their source.
     */
    private IMManager.MessageReceiveListener imListener = new IMManager.MessageReceiveListener() {
        @Override
        public void onMessageReceived(IMManager.IMType type, Message message) {
            if ((type == null) || (message == null)) {
                return;
            }

            if(type != IMStateMachine.getImType() && message.getConversationType() == Conversation.ConversationType.CHATROOM) {
                return;
            }

            // Hands off to receiveListener, so delegate messages and dispatchReceived use the same
            // parsing path.
            receiveListener.onReceived(message, 0);
        }
    };

    RongIMClient.OnReceiveMessageListener receiveListener = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public boolean onReceived(Message message, int i) {
            new StringBuilder("  message:").append(message.toString()).append(" message.getContent:").append(message.getContent());
            // Messages are ignored while the current account has no uid.
            if (!TextUtils.isEmpty(AccountManager.getInstance().getCurrentAccount().uid)) {
                new StringBuilder("onReceived:").append(message.getContent());
                new StringBuilder("ChatRoomClient::onReceived ").append(message.getContent());
                CRLog.getInstance();
                if (message.getContent() != null) {
                    KewlLiveLogger.log("ChatRoomClient::onReceived. targetId:" + message.getTargetId() + ", msgId:" + message
                            .getMessageId() + ", msgClass:" + message.getContent().getClass());
                }

                // Parsers are tried in registration order; the first one whose handleMessage
                // returns true stops the chain.
                for (AbMessageParser parser : ChatRoomClient.parsers) {
                    if (parser.handleMessage(message)) {
                        break;
                    }
                }
            }

            // Always returns true, whether or not any parser handled the message.
            return true;
        }
    };

    /**
     * Lets other code feed a message into the same parsing path as received ones.
     */
    public final void dispatchReceived(final Message message) {
        receiveListener.onReceived(message, 0);
    }

    /**
     * Duplicate registrations are ignored via contains, so each parser runs at most once per
     * message.
     */
    public static void registerParser(AbMessageParser parser) {
        if (parsers == null) {
            parsers = new CopyOnWriteArrayList();
        }

        if (!parsers.contains(parser)) {
            parsers.add(parser);
        }
    }
}
