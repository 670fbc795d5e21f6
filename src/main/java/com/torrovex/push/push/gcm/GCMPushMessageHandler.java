/*
 * Processes one incoming GCM message. It parses the Bundle, reports receipt and finds the handle
 * registered for the message's channel. The handle gets the message only if no message with the
 * same push id is already stored, and saving the message is what marks later duplicates.
 */
package com.torrovex.push.push.gcm;

import android.os.Bundle;

import com.cm.common.util.StringUtil;
import com.torrovex.push.PushDefine;
import com.torrovex.push.push.CMPushLog;
import com.torrovex.push.push.PushMessageDBHelper;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.base.PushMessageHandler;
import com.torrovex.push.push.commonmsg.FunctionHandleManager;
import com.torrovex.push.push.pushapi.IPushHandle;
import com.torrovex.push.push.pushapi.PushMessage;

import java.util.List;

public class GCMPushMessageHandler extends PushMessageHandler {

    public static void handleMessage(Object msg) {
        GCMLog.getInstance().flushLog();

        if (msg != null && msg instanceof Bundle) {
            PushMessage pushMessage = GCMMessageParser.parse(msg);

            if (pushMessage != null) {

                // Receipt is reported with action 1 and the message's reportRatio before any
                // handle lookup, so messages without a handle are still reported.
                PushUtil.getInstance().reportAction(PushUtil.getInstance().context,
                        pushMessage.getValue(PushDefine.MessageKey.pushId),
                        1,
                        pushMessage.reportRatio);

                int messageType;
                CMPushLog.getInstance().initPushService();


                if (pushMessage != null) {
                    FunctionHandleManager m = FunctionHandleManager.getInstance(PushUtil.getInstance().context);
                    if (m != null) {
                        IPushHandle handle = null;

                        // 1、获取当前pushmessage 对应的handle
                        String typeStr = pushMessage.getValue(PushDefine.MessageKey.channel);
                        if (typeStr != null) {
                            // The channel value is parsed as a long and cast to int, so values
                            // beyond int range wrap; a negative result makes getHandle return
                            // null.
                            messageType = (int) StringUtil.parseLong(typeStr);
                            handle = m.getHandle(messageType);
                        }

                        // 2、交给handle处理
                        if (handle != null) {
                            CMPushLog.getInstance().initPushService();

                            // 验证是否重复push
                            List<PushMessage> messages = PushMessageDBHelper.getInstance(PushUtil.getInstance().context)
                                    .loadMessages(pushMessage.getValue("pushid"));
                            if (messages != null && messages.size() > 0) {
                                CMPushLog.getInstance().initPushService();
                            } else {
                                PushMessageDBHelper.getInstance(PushUtil.getInstance().context)
                                        .saveMessage(pushMessage);
                                handle.handleMessage(pushMessage);
                            }
                        }
                    }
                }
            }
        }

        GCMLog.getInstance().flushLog();
    }
}
