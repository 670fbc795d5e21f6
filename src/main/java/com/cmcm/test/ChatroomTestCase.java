/*
 * Injects synthetic chat room traffic for load testing: each helper builds a message content
 * object, fills it with random test data and hands it to ChatRoomClient as a received chatroom
 * message. Sends are paced at about one every 10 ms, by stamping lastSendTime before a send and
 * calling waitForInterval after it. The running and stopped flags are shared with
 * ChatroomTestRunner, which polls stopped between simulated users.
 */
package com.cmcm.test;

import android.os.SystemClock;

import com.cmcm.shorts.utils.CommonConflict;
import com.torrovex.cmvideo.chat.gift.GiftsListManager;
import com.torrovex.cmvideo.chat.msgcontent.BaseContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.DanmakuMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.util.ChatRoomClient;
import com.torrovex.money.util.Gift;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Random;

public class ChatroomTestCase {
    public boolean running;
    public boolean stopped;
    private static String TAG = "ChatroomTestCase";

    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        // Stays false unless debug mode is on, whatever value the caller passes.
        ChatroomTestCase.enabled = CommonConflict.debugEnabled && enabled;
    }

    private String chatroomId;


    /**
     * Counts the chat sends that took the danmaku branch.
     */
    private int danmakuCount = 0;


    /**
     * Default scale: 20000 simulated users, 100 praises per praise message, one chat per user and
     * three gift messages per user.
     */
    private ChatroomTestCase(String id) {
        this.chatroomId = id;
        messageCount = 20000;
        praiseCount = 100;
        repeatCount = 1;
        giftRepeat = 3;
    }

    /**
     * The byte argument is ignored; this public constructor only delegates to the private one.
     */
    public ChatroomTestCase(String id, byte unused) {
        this(id);
    }

    public final void requestStop() {
        // Does nothing unless the case is running, so an idle case is never marked as stopped.
        if (!running) {
            return;
        }

        stopped = true;
        running = false;
    }

    /**
     * 发送间隔
     * 单位为纳秒
     */
    long lastSendTime;
    /**
     * 10 * 1000 * 1000 ns is 10 ms between sends.
     */
    private static final long sendInterval = 10 * 1000 * 1000L;

    final void waitForInterval() {
        // The remaining time is the interval minus the time since lastSendTime. For example, 6.5
        // ms already spent leaves 3,500,000 ns, which is slept as sleep(3, 500000); if the send is
        // already overdue, it sleeps 1 ns.
        long waitTime = sendInterval - (SystemClock.elapsedRealtimeNanos() - lastSendTime);
        if (waitTime < 0) {
            waitTime = 1;
        }
        try {
            Thread.sleep(waitTime / 1000000L, (int) (waitTime % 1000000L));
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * 总共测试的的消息数量(例如　每个消息包含一个进入世界用户执行一个点击赞和发送一个评论, 这里的值就是这个规模)
     */
    int messageCount;

    /**
     * 总共测试的点击赞个数(例如　只发送ｎ个点击赞, 这里的值就是这个 n)
     */
    int praiseCount;

    /**
     * 每次重复的消息重复次数
     */
    private int repeatCount;
    /**
     * 送礼重复的次数
     */
    private int giftRepeat;


    final void sendMessage(MessageContent mc) {
        ((BaseContent)mc).setRandomCommonDataForTest();
        Message msg0 = Message.obtain(chatroomId, Conversation.ConversationType.CHATROOM, mc);
        ChatRoomClient.getInstance().dispatchReceived(msg0);
    }

    final void sendChatMessages(String userId, String userName, String testProfileUrl) {
        for (int j = 0; j < repeatCount; j++) {
            Random rand = new Random();
            // Length ranges from 2 to 16: nextInt(15) gives 0 to 14, plus 2.
            int l = rand.nextInt(15) + 2;
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < l; i++) {
                char c1 = "abcdefghijklmnopqrstuvwxyz0123456789".charAt(rand.nextInt("abcdefghijklmnopqrstuvwxyz0123456789".length()));
                stringBuffer.append(c1);
            }
            String text = stringBuffer.toString();

            // About 30% of these messages become danmaku instead of plain chat.
            boolean map = new Random().nextDouble() < 0.3;
            // Stamped before the content is built, so waitForInterval also subtracts the build and
            // dispatch time.
            lastSendTime = SystemClock.elapsedRealtimeNanos();
            BaseContent mc;
            if (!map) {
                mc = new ChatMsgContent(userName, testProfileUrl, text, userId);
            } else {
                mc = new DanmakuMsgContent(text, userId, userName, testProfileUrl, 10, 1);
                danmakuCount++;
            }
            sendMessage(mc);

            waitForInterval();
        }
    }

    final void sendGiftMessages(String userId, String userName, String testProfileUrl) {
        List<Gift> gifts = GiftsListManager.getInstance().gifts;
        if (gifts == null || gifts.size() <= 0) {
            return;
        }

        int count = 1;

        Random rand = new Random();
        int randPosition = rand.nextInt(gifts.size());

        Gift gift = gifts.get(randPosition);

        // Only gifts with animationType below 1002 are sent; a null gift and every type from 1002
        // up return without sending.
        if (gift == null || gift.animationType == 1002 || gift.animationType == 1003) {
            return;
        } else if (gift.animationType >= 1004) {
            return;
        }

        for (int j = 0; j < giftRepeat; j++) {
            lastSendTime = SystemClock.elapsedRealtimeNanos();
            GiftMsgContent giftMsgContent = new GiftMsgContent(userName, testProfileUrl, userId,
                                                               gift.imageUrl, gift.giftName,
                                                               1, "0", "", 0, 0, 0, gift.animationType, "", "");
            giftMsgContent.setIsMine(false);
            // The gift count rises with each repeat: 1, 2, 3 with the default giftRepeat of 3.
            giftMsgContent.setGiftCount(count + j);
            giftMsgContent.setRandomCommonDataForTest();

            Message giftMsg = Message.obtain(chatroomId, Conversation.ConversationType.CHATROOM, giftMsgContent);
            // The sender id "1" is set on the message itself, separately from the userId inside
            // the content.
            giftMsg.setSenderUserId("1");
            ChatRoomClient.getInstance().dispatchReceived(giftMsg);

            waitForInterval();
        }
    }

}
