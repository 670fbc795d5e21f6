/*
 * Runs one ChatroomTestCase on a thread: it sends three system messages first, then, for each
 * simulated user, a join, a praise, chat and gift messages in that order. It checks the case's
 * stopped flag before each user and clears running when it finishes.
 */
package com.cmcm.test;

import android.os.SystemClock;

import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PraiseMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.SystemMsgContent;

import io.rong.imlib.model.MessageContent;

public final class ChatroomTestRunner implements Runnable {

    final ChatroomTestCase testCase;

    public ChatroomTestRunner(final ChatroomTestCase testCase) {
        this.testCase = testCase;
    }

    @Override
    public final void run() {
        ChatroomTestCase t = testCase;

        // 3个系统消息, 长度100字
        int systemMsgRepeat = 3;
        int systemMsgLength = 100;

        for (int m = 0; m < systemMsgRepeat; m++) {
            StringBuilder sb = new StringBuilder();
            sb.append("SYSTEM:");
            for (int i = 0; i < systemMsgLength; i++) {
                // The body is the digit m repeated 100 times after "SYSTEM:", so each message is
                // 107 characters; these three are sent back to back without pacing.
                sb.append(m);
            }
            MessageContent mc = new SystemMsgContent(sb.toString(), null, null);
            t.sendMessage(mc);
        }

        for (int j = 0; j < t.messageCount; j++) {
            // Checked only between users, so a stop request lets the current user's sequence
            // finish first.
            if (t.stopped) {
                break;
            }
            // Each user gets a distinct id: j=0 gives 1234567890 and j=1 gives 1234567891.
            String userId = "" + (j + 1234567890L);
            String userName = "test_" + j;
            // The id appended after '#' makes each avatar URL distinct while still pointing at the
            // same icon.
            String testProfileUrl = "http://www.baidu.com/favicon.ico#" + userId;

            // 进入房间消息
            t.lastSendTime = SystemClock.elapsedRealtimeNanos();
            JoinChatroomMsgContent joinMsgContent = new JoinChatroomMsgContent(userName, testProfileUrl,
                                                                               userId, "0", 0, 0, 0);
            joinMsgContent.setIsMine(false);
            t.sendMessage(joinMsgContent);
            t.waitForInterval();

            // 赞消息
            t.lastSendTime = SystemClock.elapsedRealtimeNanos();
            // Each praise message carries praiseCount praises, 100 by default.
            int counts = t.praiseCount;
            PraiseMsgContent msgContent = new PraiseMsgContent(userName, testProfileUrl, counts, 0, 0, userId);
            msgContent.setFirst(0);
            msgContent.setIsMine(false);

            t.sendMessage(msgContent);
            t.waitForInterval();

            // 聊天消息
            t.sendChatMessages(userId, userName, testProfileUrl);

            // 送礼消息
            t.sendGiftMessages(userId, userName, testProfileUrl);
        }

        // Cleared on both normal completion and stop, so any later requestStop does nothing.
        t.running = false;
    }

}
