/*
 * Runs local database requests on a background job queue. A caller puts a numeric request_type and
 * the extras that request needs into an Intent and enqueues it. onHandleWork then switches on that
 * number and calls the matching storage manager singleton: letters, system messages, groups, group
 * notices, conversations, accounts, IM messages, IM sessions or IM users. Most branches take an
 * optional ResultReceiver from result_call_back and answer with code 1 for a result or 2 for none
 * or failure, usually with the payload under result_data. Several request types go to private
 * static helpers that page through a table and send one callback per page. Nothing is kept between
 * requests; every change goes through the managers.
 */
package com.cmcm.letter.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.cmcm.letter.data.database2.AccountDataManager;
import com.cmcm.letter.data.database2.ConversationManager;
import com.cmcm.letter.data.database2.GroupMemberManager;
import com.cmcm.letter.data.database2.GroupMsgManager;
import com.cmcm.letter.data.database2.GroupNoticeManager;
import com.cmcm.letter.data.database2.IMMsgManager;
import com.cmcm.letter.data.database2.IMSessionMsgManager;
import com.cmcm.letter.data.database2.IMUserManager;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.data.database2.SysMsgManager;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.shorts.utils.Commons;
import com.ralviria.recordlib.service.util.LogHelper;
import com.welsalia.xbean.XListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A JobIntentService subclass, so each enqueued Intent is handed to onHandleWork on a background
 * thread, one piece of work at a time, instead of on the caller's thread.
 */
public class DataJobIntentService extends JobIntentService {
    /**
     * JobIntentService needs the same job id every time work is enqueued for this service class,
     * so this value must stay fixed and must not clash with the ids of other jobs in the app.
     */
    public static final int JOB_ID = Commons.ID_GROUP_SECONDARY;

    /**
     * This is the only public way in. Work runs later on the queue, so any result reaches the
     * caller only through the ResultReceiver placed in the Intent, never as a return value.
     */
    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, DataJobIntentService.class, JOB_ID, work);
    }

    @Override
    public final void onHandleWork(@NonNull Intent intent) {
        // This checks for null even though the parameter is marked @NonNull. A null intent ends
        // the job without any callback.
        if (intent == null) {
            return;
        }
        // A missing request_type reads as 0. No case handles 0, so control reaches the default
        // branch and nothing happens.
        final int requestType = intent.getIntExtra("request_type", 0);
        switch (requestType) {
            // Looks up one conversation for the user id in request_param. request_database picks
            // the kind: 1 queries with conversation type 3 and 4 queries with type 4. Any other
            // value leaves users null, and the callback still gets code 1 with a null result_data.
            case 1: {
                int type = intent.getIntExtra("request_database", 1);
                String userId = intent.getStringExtra("request_param");
                ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                if (callback != null) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(userId);
                    ArrayList<UserInfo> users = null;
                    if (type == 1) {
                        users = ConversationManager.getInstance().getConversationList(ids, 3, true, -1, -1);
                    } else if (type == 4) {
                        users = ConversationManager.getInstance().getConversationList(ids, 4, true, -1, -1);
                    }
                    UserInfo user = null;
                    // Only the first match is returned. An empty or null list gives code 1 with a
                    // null parcelable, not code 2, so receivers must check result_data.
                    if (users != null && !users.isEmpty()) {
                        user = users.get(0);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result_data", user);
                    callback.send(1, bundle);
                }
            }
            break;
            // Saves one incoming message wrapped in a PureMsg and routes it by msgType: 2 system,
            // 1 letter, 4 group, 7 group notice, and 11 an IM message or IM control message. On
            // success the same PureMsg goes back, possibly carrying an imSession filled in by a
            // callback. An unknown msgType leaves result false, and nothing is sent.
            case 2: {
                DataController.PureMsg pureMsg = intent.getParcelableExtra("request_param");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                boolean result = false;
                if (pureMsg != null) {
                    if (pureMsg.msgType == 2) {
                        // Any stored row with the same msgId is deleted before the insert. A
                        // repeated delivery of one system message therefore replaces the row
                        // instead of adding a second one. Messages with an empty msgId skip the
                        // delete.
                        if (pureMsg.baseMessage != null && !TextUtils.isEmpty(pureMsg.baseMessage.msgId)) {
                            SysMsgManager.getInstance().deleteByMsgId(pureMsg.baseMessage.msgId);
                        }
                        result = SysMsgManager.getInstance().insertMessage(pureMsg.baseMessage);
                        // the sender's conversation (user_type 2), which the system list reads, as a letter's is kept
                        if (result) {
                            pureMsg.userInfo.lastMsg = pureMsg.baseMessage.msgText;
                            ConversationManager.getInstance().addConversation(pureMsg.userInfo);
                        }
                    } else if (pureMsg.msgType == 1) {
                        result = MsgContentManager.getInstance().saveMessage(pureMsg.userInfo, pureMsg.baseMessage);
                    } else if (pureMsg.msgType == 4) {
                        result = GroupMsgManager.getInstance().saveMessage(pureMsg);
                    } else if (pureMsg.msgType == 7) {
                        result = GroupNoticeManager.getInstance().saveMessage(pureMsg.baseMessage);
                    } else if (pureMsg.msgType == 11) {
                        // The IM message is inserted with the flags true and false. The anonymous
                        // session callback writes into pureMsg, so the changed session goes back
                        // in the reply only if the callback ran before insertMessage returned.
                        if (pureMsg.imMsg != null) {
                            LogHelper.d("cmim_java", "im消息准备入库 ");
                            result = IMMsgManager.getInstance().insertMessage(pureMsg.imMsg, true, false, new IMSessionMsgManager.IMSessionCallback() {
                                @Override
                                public void onSessionChanged(IMSession imSession) {
                                    pureMsg.imSession = imSession;
                                }
                            });
                        } else if (pureMsg.imMsgControl != null) {
                            LogHelper.d("cmim_java", "控制消息准备入库 ");
                            // A new map is made for every control message and travels back inside
                            // pureMsg. It names exactly the updates that were applied, which the
                            // plain true result cannot show.
                            pureMsg.imMsgControl.updateSuccessRetMap = new HashMap<>();
                            if (!TextUtils.isEmpty(pureMsg.imMsgControl.coc_all)) {
                                LogHelper.d("cmim_java", "控制消息 修改tatalCOC ");
                                boolean imMsgResult;
                                // This session object has only totalCOC set, and it is passed to
                                // updateSession for chat_uid. The callback stores the resulting
                                // session on pureMsg, as for ordinary IM messages.
                                IMSession imSession = new IMSession();
                                imSession.totalCOC = pureMsg.imMsgControl.coc_all;
                                imMsgResult = IMSessionMsgManager.getInstance().updateSession(pureMsg.imMsgControl.chat_uid, imSession, new IMSessionMsgManager.IMSessionCallback() {
                                    @Override
                                    public void onSessionChanged(IMSession imSession) {
                                        pureMsg.imSession = imSession;
                                    }
                                });
                                if (imMsgResult) {
                                    pureMsg.imMsgControl.updateSuccessRetMap.put("coc_all", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 修改tatalCOC imMsgResult " + imMsgResult);
                            }
                            // This flag is shared by the three steps below, and each step
                            // overwrites it. After them it holds only the last step's outcome, so
                            // the combined success is judged from the map, not from this flag.
                            boolean imMsgResult = false;
                            // -1 means no read time was sent. Otherwise markMessagesRead runs for
                            // chat_uid with read_time, and a successful call records the read_time
                            // key.
                            if (pureMsg.imMsgControl.read_time != -1) {
                                LogHelper.d("cmim_java", "控制消息 根据read_time修改已读 pureMsg.imMsgControl.read_time " + pureMsg.imMsgControl.read_time);
                                imMsgResult = IMMsgManager.getInstance().markMessagesRead(pureMsg.imMsgControl.chat_uid, pureMsg.imMsgControl.read_time);
                                if (imMsgResult) {
                                    pureMsg.imMsgControl.updateSuccessRetMap.put("read_time", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 根据read_time修改已读 imMsgResult " + imMsgResult);
                            }
                            if (!TextUtils.isEmpty(pureMsg.imMsgControl.read_msg_id)) {
                                LogHelper.d("cmim_java", "控制消息 根据read_msg_id修改已读 pureMsg.imMsgControl.read_msg_id " + pureMsg.imMsgControl.read_msg_id);
                                // Sets the single message read_msg_id in chat_uid to status 2, the
                                // same call that request 80 makes with a status chosen by the
                                // caller.
                                imMsgResult = IMMsgManager.getInstance().updateMsgStatus(pureMsg.imMsgControl.chat_uid, pureMsg.imMsgControl.read_msg_id, 2);
                                if (imMsgResult) {
                                    pureMsg.imMsgControl.updateSuccessRetMap.put("read_msg_id", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 根据read_msg_id修改已读 imMsgResult " + imMsgResult);
                            }
                            // coc_expire is only compared with -1. The update itself uses the
                            // control message's own msg_id and the fixed value 1, never the value
                            // of coc_expire.
                            if (pureMsg.imMsgControl.coc_expire != -1) {
                                LogHelper.d("cmim_java", "控制消息 coc失效 coc_expire " + pureMsg.imMsgControl.coc_expire);
                                imMsgResult = IMMsgManager.getInstance().updateCocInvalid(pureMsg.imMsgControl.chat_uid, pureMsg.imMsgControl.msg_id, 1);
                                if (imMsgResult) {
                                    pureMsg.imMsgControl.updateSuccessRetMap.put("coc_expire", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 控制消息 coc失效 imMsgResult " + imMsgResult);
                            }
                            // result becomes true when at least one of the four updates succeeded.
                            // If none was present, or all failed, result stays false and no reply
                            // is sent.
                            if (pureMsg.imMsgControl.updateSuccessRetMap != null && pureMsg.imMsgControl.updateSuccessRetMap.size() > 0) {
                                result = true;
                            }
                        }
                    }
                    // Only success produces a reply. This branch never sends code 2, so a failed
                    // save gives the caller no callback at all.
                    if (result && callBack != null) {
                        Bundle data = new Bundle();
                        // result_msg_type repeats msgType next to the PureMsg, so the receiver can
                        // tell which store was written without unpacking the message.
                        data.putInt("result_msg_type", pureMsg.msgType);
                        data.putParcelable("request_param", pureMsg);
                        callBack.send(1, data);
                    }
                }
            }
            break;
            // Fetches unread summaries for the given keys from one store chosen by
            // request_database: 1 letters, 2 system, 4 groups, 7 notices. Any other type answers
            // code 2 at once, before the keys are looked at.
            case 3: {
                ArrayList<String> keys = intent.getStringArrayListExtra("request_param");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                int msgType = intent.getIntExtra("request_database", -1);
                if (msgType != 2 && msgType != 1 && msgType != 4 && msgType != 7) {
                    if (callBack != null) {
                        callBack.send(2, null);
                    }
                    return;
                }
                // An empty key list answers code 2 without querying any store.
                if (keys.isEmpty()) {
                    if (callBack != null) {
                        callBack.send(2, null);
                    }
                    return;
                }
                ArrayList<DataController.UnReadMsgInfo> result = null;
                // The store is queried only when a receiver will get the answer, so without a
                // callback this request does nothing.
                if (callBack != null) {
                    switch (msgType) {
                        case 1:
                            result = MsgContentManager.getInstance().queryUnReadMsgInfos(keys);
                            break;
                        case 2:
                            result = SysMsgManager.getInstance().getUnReadInfos(keys);
                            break;
                        case 4:
                            result = GroupMsgManager.getInstance().getUnReadMsgInfos(keys);
                            break;
                        case 7:
                            result = GroupNoticeManager.getInstance().getUnReadMsgInfos(keys);
                            break;
                    }
                    // Null or empty results are reported as code 2, so code 1 here always carries
                    // at least one UnReadMsgInfo.
                    if (result == null || result.isEmpty()) {
                        callBack.send(2, null);
                        return;
                    }
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("result_data", result);
                    callBack.send(1, data);
                }
            }
            break;
            // Unread counting is handled by countMessages, which always answers with code 1 when a
            // receiver is present.
            case 4: {
                countMessages(intent);
            }
            break;
            // Marks messages read. request_param picks the store: 1 and 8 letters, filtered by
            // request_conv_type; 2 system messages by sender id; 4 groups; 7 group notices. Any
            // other value marks every store, each with null filters.
            case 5: {
                final int markType = intent.getIntExtra("request_param", 0);
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                ArrayList<String> keys = intent.getStringArrayListExtra("request_userid");
                // The type is read with getSerializableExtra, so a missing extra gives null
                // instead of a made-up default int, and null is passed to markRead unchanged.
                final Integer convType = (Integer) intent.getSerializableExtra("request_conv_type");
                boolean markResult;
                switch (markType) {
                    case 1:
                    case 8: {
                        markResult = MsgContentManager.getInstance().markRead(keys, convType);
                    }
                    break;
                    case 2: {
                        markResult = SysMsgManager.getInstance().markReadBySids(keys);
                    }
                    break;
                    case 4: {
                        markResult = GroupMsgManager.getInstance().markRead(keys);
                    }
                    break;
                    case 7: {
                        markResult = GroupNoticeManager.getInstance().markRead(keys);
                    }
                    break;
                    default: {
                        // The cast picks which markReadBySids overload receives the null key list.
                        markResult = SysMsgManager.getInstance().markReadBySids((ArrayList<String>) null);
                        // The non-short-circuit | makes sure all four stores are marked even after
                        // one returns true. The combined result is true if any store reported
                        // success.
                        markResult = markResult | MsgContentManager.getInstance().markRead(null, null);
                        markResult = markResult | GroupMsgManager.getInstance().markRead(null);
                        markResult = markResult | GroupNoticeManager.getInstance().markRead(null);
                    }
                }
                // Code 1 means success and 2 means failure. Neither carries a payload.
                if (callBack != null) {
                    if (markResult) {
                        callBack.send(1, null);
                    } else {
                        callBack.send(2, null);
                    }
                }
            }
            break;
            // Conversation paging is handled by queryConversationPages, which may send several
            // code-1 callbacks for a single request.
            case 6: {
                queryConversationPages(intent);
            }
            break;
            // Counts the stored system messages from one sender. A zero or negative count answers
            // code 2 instead of code 1 with 0.
            case 8: {
                String userId = intent.getStringExtra("request_userid");
                int count = SysMsgManager.getInstance().countBySid(userId);
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                if (callBack != null) {
                    if (count > 0) {
                        Bundle result = new Bundle();
                        result.putInt("result_data", count);
                        callBack.send(1, result);
                    } else {
                        callBack.send(2, null);
                    }
                }
            }
            break;
            // Deletes the letters of the listed users. request_msg_content defaults to true and is
            // passed to deleteMessages as its flag. A positive count answers code 1 with the
            // count; otherwise the answer is code 2.
            case 9: {
                if (intent != null) {
                    ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
                    ArrayList<String> userIds = intent.getStringArrayListExtra("request_param");
                    boolean deleteMsgContent = intent.getBooleanExtra("request_msg_content", true);
                    int count = MsgContentManager.getInstance().deleteMessages(userIds, deleteMsgContent);
                    if (resultReceiver != null) {
                        if (count > 0) {
                            Bundle result = new Bundle();
                            result.putInt("result_data", count);
                            resultReceiver.send(1, result);
                        } else {
                            resultReceiver.send(2, null);
                        }
                    }
                }
            }
            break;
            // Works like request 2 for types 1, 2, 4 and 7, with three differences: it does not
            // handle IM types, it does not delete a system row by msgId first, and its reply holds
            // only result_msg_type, not the PureMsg.
            case 16: {
                DataController.PureMsg pureMsg = intent.getParcelableExtra("request_param");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                boolean result = false;
                if (pureMsg != null) {
                    if (pureMsg.msgType == 2) {
                        // system messages are saved without reporting back
                        SysMsgManager.getInstance().insertMessage(pureMsg.baseMessage);
                    } else if (pureMsg.msgType == 1) {
                        result = MsgContentManager.getInstance().saveMessage(pureMsg.userInfo, pureMsg.baseMessage);
                    } else if (pureMsg.msgType == 4) {
                        result = GroupMsgManager.getInstance().saveMessage(pureMsg);
                    } else if (pureMsg.msgType == 7) {
                        result = GroupNoticeManager.getInstance().saveMessage(pureMsg.baseMessage);
                    }
                    if (result && callBack != null) {
                        Bundle data = new Bundle();
                        data.putInt("result_msg_type", pureMsg.msgType);
                        callBack.send(1, data);
                    }
                }
            }
            break;
            // Deletes the conversations whose keys are listed in request_param. No callback is
            // sent.
            case 17: {
                if (intent != null) {
                    ArrayList<String> keys = intent.getStringArrayListExtra("request_param");
                    ConversationManager.getInstance().deleteConversations(keys);
                }
            }
            break;
            // Batch save of letters along with their conversations and accounts. See saveMessages;
            // no reply is sent.
            case 18: {
                saveMessages(intent);
            }
            break;
            // Streams every letter of one user in 100-row pages. See queryMsgContentPages.
            case 19: {
                queryMsgContentPages(intent);
            }
            break;
            // Pages messages from a chosen store, up to a page limit. See queryRecordPages.
            case 20: {
                queryRecordPages(intent);
            }
            break;
            // Calls a store with a message's time and content, then resets the conversation
            // preview from whatever message that store now returns as latest. request_param picks
            // 1 letters, 2 system or 4 groups. Other types, or a missing user id for types 1 and
            // 4, end without any callback.
            case 21: {
                if (intent != null) {
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    int msgType = intent.getIntExtra("request_param", 0);
                    String userId = intent.getStringExtra("request_userid");
                    String groupId = intent.getStringExtra("request_gid");
                    long msgTime = intent.getLongExtra("request_msg_time", 0);
                    String msgContent = intent.getStringExtra("request_msg_content");
                    MessageRecord messageRecord;
                    int result;
                    if (msgType == 1) {
                        if (TextUtils.isEmpty(userId)) {
                            return;
                        }
                        // result holds the number the store returned: countSameMessage for
                        // letters, countByTimeAndMsg for system messages and deleteMessage for
                        // groups. Only a positive number triggers the reply.
                        result = MsgContentManager.getInstance().countSameMessage(userId, msgTime, msgContent);
                        messageRecord = MsgContentManager.getInstance().queryLastMessage(userId);
                    } else if (msgType == 2) {
                        result = SysMsgManager.getInstance().countByTimeAndMsg(msgTime, msgContent);
                        messageRecord = SysMsgManager.getInstance().queryBySid(userId);
                    } else {
                        if (msgType != 4 || TextUtils.isEmpty(userId)) {
                            return;
                        }
                        result = GroupMsgManager.getInstance().deleteMessage(groupId, userId, msgTime, msgContent);
                        messageRecord = GroupMsgManager.getInstance().getLatestMessage(groupId);
                    }
                    // When the store has no messages left, the preview becomes empty text, time 0
                    // and type 0, so the conversation no longer shows the removed message. A null
                    // record or list leaves the preview as it was.
                    if (messageRecord != null && messageRecord.msgList != null) {
                        String msgText = "";
                        long onlineTime = 0;
                        int type = 0;
                        if (messageRecord.msgList.size() != 0) {
                            msgText = messageRecord.msgList.get(0).msgText;
                            onlineTime = messageRecord.msgList.get(0).msgOnlineTime;
                            type = messageRecord.msgList.get(0).type;
                        }
                        // System messages update no conversation here. Letters key their
                        // conversation by user id and groups by group id.
                        if (msgType == 1) {
                            ConversationManager.getInstance().updateLastMsg(userId, msgText, onlineTime, type);
                        } else if (msgType == 4) {
                            ConversationManager.getInstance().updateLastMsg(groupId, msgText, onlineTime, type);
                        }
                    }
                    // Only a positive result calls back, with code 1 and no payload. This branch
                    // never sends code 2.
                    if (result > 0 && callback != null) {
                        callback.send(1, null);
                    }
                }
            }
            break;
            // Pages unread letter summaries. request_page is the page size (default 100) and
            // request_offset is the first row. The list is sent with code 1 even when it is empty.
            case 22:
            case 68: {
                int pageNum = intent.getIntExtra("request_page", 100);
                int offset = intent.getIntExtra("request_offset", 0);
                ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                if (callback != null) {
                    ArrayList<DataController.UnReadMsgInfo> result = MsgContentManager.getInstance().queryUnReadPage(pageNum, offset);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("result_data", result);
                    callback.send(1, bundle);
                }
            }
            break;
            // Updates the send status of one outgoing message. request_database 1 targets letters
            // and 4 targets groups; any other value leaves result at 0. The reply is always code 1
            // with the returned number, so callers must read result_data to learn whether a row
            // changed.
            case 23: {
                if (intent != null) {
                    int operation = intent.getIntExtra("request_database", 1);
                    long timeOnline = intent.getLongExtra("time_online", 0);
                    String userId = intent.getStringExtra("request_userid");
                    long timeSM = intent.getLongExtra("result_local_time", 0);
                    long rcTime = intent.getLongExtra("result_time", 0);
                    String msgId = intent.getStringExtra("request_msg_content");
                    // The default status combines the bits 0x100, 0x4 and 0x2, which gives 0x106,
                    // or 262 in decimal.
                    int status = intent.getIntExtra("request_param", 0x00000100 | 0x00000004 | 0x00000002);
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    int result = 0;
                    // Nothing is written when no receiver is present, so callers who want the
                    // update applied must pass a callback.
                    if (callback != null) {
                        if (operation == 1) {
                            result = MsgContentManager.getInstance().updateSendStatus(userId, timeOnline, timeSM, rcTime, msgId, status);
                        } else if (operation == 4) {
                            result = GroupMsgManager.getInstance().updateMessageStatus(userId, timeOnline, timeSM, rcTime, msgId, status);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_data", result);
                        callback.send(1, bundle);
                    }
                }
            }
            break;
            case 24: {
                // Runs the redundant-data cleaner with its flag set to true. No reply is sent.
                RedunDataCleaner.getInstance().checkAndClean(true);
            }
            break;
            // Returns the system-message sequence value as a long under result_data, always with
            // code 1.
            case 25: {
                if (intent != null) {
                    ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                    if (callBack != null) {
                        long sequence = SysMsgManager.getInstance().getSequenceValue();
                        Bundle result = new Bundle();
                        result.putLong("result_data", sequence);
                        callBack.send(1, result);
                    }
                }
            }
            break;
            // Checks whether the user has any letter of the given type. A missing user id or a
            // type of -1 skips the query and answers code 1 with false, not code 2.
            case 32: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                boolean ret = false;
                if (callBack != null) {
                    String userId = intent.getStringExtra("request_userid");
                    int type = intent.getIntExtra("result_msg_type", -1);
                    if (!TextUtils.isEmpty(userId) && type != -1) {
                        ret = MsgContentManager.getInstance().hasMessageOfType(userId, type);
                    }
                    Bundle result = new Bundle();
                    result.putBoolean("result_data", ret);
                    callBack.send(1, result);
                }
            }
            break;
            // Calls queryLatestBySids with a null id list and sends the result with code 1, even
            // when it is empty.
            case 33: {
                if (intent != null) {
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    if (callback != null) {
                        ArrayList<BaseMessage> result = SysMsgManager.getInstance().queryLatestBySids(null);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("result_data", result);
                        callback.send(1, bundle);
                    }
                }
            }
            break;
            // Passes the listed user ids to resetUserInfos. No reply is sent.
            case 34: {
                if (intent != null) {
                    ArrayList<String> userIds = intent.getStringArrayListExtra("request_param");
                    ConversationManager.getInstance().resetUserInfos(userIds);
                }
            }
            break;
            case 35: {
                syncSysMsgs(intent);
            }
            break;
            // Gets the latest message for each listed id from the chosen store. An unsupported
            // type or an empty id list answers code 2. Otherwise the reply is code 1, even when
            // the result is empty or null.
            case 36: {
                if (intent != null) {
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    if (callback != null) {
                        int msgType = intent.getIntExtra("request_param", 0);
                        ArrayList<String> userIds = intent.getStringArrayListExtra("request_userid");
                        if (msgType != 2 && msgType != 1 && msgType != 4 && msgType != 7) {
                            callback.send(2, null);
                            return;
                        }
                        if (userIds == null || userIds.isEmpty()) {
                            callback.send(2, null);
                            return;
                        }
                        ArrayList<BaseMessage> result = null;
                        Bundle bundle = new Bundle();
                        if (msgType == 1) {
                            result = MsgContentManager.getInstance().queryLastMessagesOfUsers(userIds);
                        } else if (msgType == 4) {
                            result = GroupMsgManager.getInstance().getLatestMessages(userIds);
                        } else if (msgType == 2) {
                            result = SysMsgManager.getInstance().queryLatestBySids(userIds);
                        } else if (msgType == 7) {
                            result = GroupNoticeManager.getInstance().getLatestMessages(userIds);
                        }
                        bundle.putParcelableArrayList("result_data", result);
                        callback.send(1, bundle);
                    }
                }
            }
            break;
            // Takes the first entry of a query with the arguments null, 2, 1 and 0 from the chosen
            // store, or the latest unread notice for type 7. If an entry is found, the reply is
            // code 1 with that message; otherwise it is code 2 with a null result_data entry.
            case 37: {
                if (intent != null) {
                    int msgType = intent.getIntExtra("request_database", 1);
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    MessageRecord messageRecord = null;
                    // A type not listed here leaves messageRecord null, which leads to the code 2
                    // path below.
                    switch (msgType) {
                        case 1: {
                            messageRecord = MsgContentManager.getInstance().queryMessages(null, 2, 1, 0);
                            break;
                        }
                        case 2: {
                            messageRecord = SysMsgManager.getInstance().queryMessages(null, 2, 1, 0);
                            break;
                        }
                        case 4: {
                            messageRecord = GroupMsgManager.getInstance().queryMessages(null, 2, 1, 0);
                            break;
                        }
                        case 7: {
                            messageRecord = GroupNoticeManager.getInstance().getLatestUnread();
                            break;
                        }
                    }
                    Bundle bundle = new Bundle();
                    if (messageRecord != null && messageRecord.msgList != null && !messageRecord.msgList.isEmpty()) {
                        bundle.putParcelable("result_data", messageRecord.msgList.get(0));
                        callback.send(1, bundle);
                    } else {
                        bundle.putParcelable("result_data", null);
                        callback.send(2, bundle);
                    }
                }
            }
            break;
            // Deletes messages of the listed groups, with the same rules and reply codes as
            // request 9 uses for letters.
            case 38: {
                if (intent != null) {
                    ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
                    ArrayList<String> groupIds = intent.getStringArrayListExtra("request_param");
                    boolean deleteMsgContent = intent.getBooleanExtra("request_msg_content", true);
                    int count = GroupMsgManager.getInstance().deleteGroupMessages(groupIds, deleteMsgContent);
                    if (resultReceiver != null) {
                        if (count > 0) {
                            Bundle result = new Bundle();
                            result.putInt("result_data", count);
                            resultReceiver.send(1, result);
                        } else {
                            resultReceiver.send(2, null);
                        }
                    }
                }
            }
            break;
            // Saves group members. When request_msg_content is true, the same users are also added
            // or updated as accounts. A null or empty list does nothing.
            case 39: {
                if (intent != null) {
                    ArrayList<UserInfo> users = intent.getParcelableArrayListExtra("request_param");
                    boolean saveToUser = intent.getBooleanExtra("request_msg_content", false);
                    if (users != null) {
                        if (users.isEmpty()) {
                            return;
                        }
                        GroupMemberManager.getInstance().saveMembers(users);
                        if (saveToUser) {
                            AccountDataManager.getInstance().addOrUpdateAccounts(users);
                        }
                    }
                }
            }
            break;
            // Removes one member from a group. Nothing is removed when the user id is empty.
            case 40: {
                if (intent != null) {
                    String groupId = intent.getStringExtra("request_gid");
                    String userId = intent.getStringExtra("request_param");
                    if (!TextUtils.isEmpty(userId)) {
                        GroupMemberManager.getInstance().deleteMember(groupId, userId);
                    }
                }
            }
            break;
            // Calls deleteMember with only the group id and a null user id. Unlike request 40,
            // this needs no user id.
            case 41: {
                if (intent != null) {
                    String groupId = intent.getStringExtra("request_gid");
                    GroupMemberManager.getInstance().deleteMember(groupId, null);
                }
            }
            break;
            // Extra keys are reused with other meanings here: request_param carries the message
            // direction, result_userid the object name, result_msg_type the message type and
            // time_online the sent time. All of them go to updateNotice.
            case 48: {
                if (intent != null) {
                    String groupId = intent.getStringExtra("request_gid");
                    String userId = intent.getStringExtra("request_userid");
                    int messageDirection = intent.getIntExtra("request_param", 0);
                    String objectName = intent.getStringExtra("result_userid");
                    int messageType = intent.getIntExtra("result_msg_type", 0);
                    String message = intent.getStringExtra("request_msg_content");
                    long sentTime = intent.getLongExtra("time_online", 0);
                    GroupNoticeManager.getInstance().updateNotice(groupId, userId, messageDirection, objectName, messageType, message, sentTime);
                }
            }
            break;
            // userType is forced to 4 before the account is saved, whatever the caller set.
            case 49: {
                if (intent != null) {
                    UserInfo info = intent.getParcelableExtra("request_param");
                    if (info != null) {
                        info.userType = 4;
                        AccountDataManager.getInstance().addOrUpdateAccount(info);
                    }
                }
            }
            break;
            // The users arrive as a single string made by DataExchangeUtil and are decoded with
            // takeList. A null or empty list adds no follows.
            case 50: {
                if (intent != null) {
                    ArrayList<UserInfo> users = DataExchangeUtil.takeList(intent.getStringExtra("request_param"));
                    if (users != null) {
                        if (users.isEmpty()) {
                            return;
                        }
                        AccountDataManager.getInstance().addFollowBatch(users);
                    }
                }
            }
            break;
            // Returns one page of followed accounts. request_page is the size (default 100) and
            // request_offset the first row. The page is encoded with stashList; an empty page
            // answers code 2.
            case 51: {
                if (intent != null) {
                    int pageNum = intent.getIntExtra("request_page", 100);
                    int offset = intent.getIntExtra("request_offset", 0);
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    if (callback != null) {
                        ArrayList<UserInfo> users = AccountDataManager.getInstance().getFollowList(pageNum, offset);
                        if (users.isEmpty()) {
                            callback.send(2, null);
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("result_data", DataExchangeUtil.stashList(users));
                        callback.send(1, bundle);
                    }
                }
            }
            break;
            // Returns the members of the group in request_param. A null or empty member list
            // answers code 2.
            case 52: {
                if (intent != null) {
                    String groupId = intent.getStringExtra("request_param");
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    if (callback != null) {
                        ArrayList<UserInfo> result = GroupMemberManager.getInstance().getMembers(groupId);
                        if (result == null || result.isEmpty()) {
                            callback.send(2, null);
                            return;
                        }
                        Bundle data = new Bundle();
                        data.putParcelableArrayList("result_data", result);
                        callback.send(1, data);
                    }
                }
            }
            break;
            // Deletes the account whose id is in request_param. No reply is sent.
            case 53: {
                if (intent != null) {
                    String id = intent.getStringExtra("request_param");
                    AccountDataManager.getInstance().deleteAccount(id);
                }
            }
            break;
            // Deletes the notices of the group in request_param. No reply is sent.
            case 54: {
                if (intent != null) {
                    String groupId = intent.getStringExtra("request_param");
                    GroupNoticeManager.getInstance().deleteByGroup(groupId);
                }
            }
            break;
            // Gets a conversation list of type 4 with the arguments false, 50 and 0. An empty list
            // answers code 2; otherwise the list goes back with code 1.
            case 55: {
                if (intent != null) {
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    if (callback != null) {
                        ArrayList<UserInfo> result = ConversationManager.getInstance().getConversationList(null, 4, false, 50, 0);
                        if (result.isEmpty()) {
                            callback.send(2, null);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("result_data", result);
                            callback.send(1, bundle);
                        }
                    }
                }
            }
            break;
            // Passes the account, which may be null, to updateOrAddAccount. No reply is sent.
            case 56: {
                if (intent != null) {
                    UserInfo info = intent.getParcelableExtra("request_param");
                    AccountDataManager.getInstance().updateOrAddAccount(info);
                }
            }
            break;
            // Searches followed accounts by keyword. Matches go back as a stashList string; no
            // match answers code 2.
            case 57: {
                if (intent != null) {
                    ResultReceiver callback = intent.getParcelableExtra("result_call_back");
                    if (callback != null) {
                        String keyword = intent.getStringExtra("request_param");
                        ArrayList<UserInfo> list = AccountDataManager.getInstance().searchFollowedAccounts(keyword);
                        if (list.isEmpty()) {
                            callback.send(2, null);
                            return;
                        }
                        Bundle data = new Bundle();
                        data.putString("result_data", DataExchangeUtil.stashList(list));
                        callback.send(1, data);
                    }
                }
            }
            break;
            // Deletes the notice for this group, user and direction. No reply is sent.
            case 64: {
                if (intent != null) {
                    String groupId = intent.getStringExtra("request_gid");
                    String userId = intent.getStringExtra("request_userid");
                    int messageDirection = intent.getIntExtra("request_param", 0);
                    GroupNoticeManager.getInstance().deleteNotice(groupId, userId, messageDirection);
                }
            }
            break;
            // Only a UserInfo with userType 4 is saved as a group conversation; anything else is
            // ignored.
            case 65: {
                UserInfo info = intent.getParcelableExtra("request_param");
                if (info != null && info.userType == 4) {
                    GroupMsgManager.getInstance().saveConversation(info);
                }
            }
            break;
            // Passes the GroupMsg from request_param to updateLiveMessage. No reply is sent.
            case 66: {
                GroupMsg msg = intent.getParcelableExtra("request_param");
                GroupMsgManager.getInstance().updateLiveMessage(msg);
            }
            break;
            case 67: {
                // Fetches accounts for a list of ids. See queryUsers.
                queryUsers(intent);
            }
            break;
            // Updates a message's extra data, chosen by the parcelable's runtime class: GroupMsg
            // goes to groups, LetterMsg to letters, and LetterChatInfo to letters when gid is
            // empty or to groups otherwise. The checks are separate ifs, so an object matching
            // more than one class is updated in each matching store.
            case 69: {
                Parcelable parcelable = intent.getParcelableExtra("request_param");
                if (parcelable != null) {
                    if (parcelable instanceof GroupMsg) {
                        GroupMsgManager.getInstance().updateMessageExtra(parcelable);
                    }
                    if (parcelable instanceof LetterMsg) {
                        MsgContentManager.getInstance().updateExtra1(parcelable);
                    }
                    if (parcelable instanceof LetterChatInfo) {
                        LetterChatInfo chatInfo = (LetterChatInfo) parcelable;
                        if (TextUtils.isEmpty(chatInfo.gid)) {
                            MsgContentManager.getInstance().updateExtra1(parcelable);
                        } else {
                            GroupMsgManager.getInstance().updateMessageExtra(parcelable);
                        }
                    }
                }
            }
            break;
            // Marks system messages read by their ids. Only request_database 2 with a non-null key
            // array does anything; every other case answers code 2.
            case 70: {
                int operation = intent.getIntExtra("request_database", 1);
                String[] keys = intent.getStringArrayExtra("request_param");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                boolean result = false;
                if (keys != null && operation == 2) {
                    result = SysMsgManager.getInstance().markReadByIds(keys);
                }
                if (callBack != null) {
                    if (result) {
                        callBack.send(1, null);
                    } else {
                        callBack.send(2, null);
                    }
                }
            }
            break;
            // Deletes system messages older than request_param. The default of -1 skips the
            // delete. No reply is sent.
            case 71: {
                long olderTime = intent.getLongExtra("request_param", -1);
                if (olderTime != -1) SysMsgManager.getInstance().deleteOlderThan(olderTime);
            }
            break;
            // Loads one page of IM messages of the chat in request_param, before request_msg_time
            // or request_msg_id. The page number is only copied into XListData and plays no part
            // in the query.
            case 72: {
                String chatUid = intent.getStringExtra("request_param");
                int pageSize = intent.getIntExtra("request_page", 100);
                int pageNum = intent.getIntExtra("request_page_num", 1);
                long queryTime = intent.getLongExtra("request_msg_time", -1);
                String queryMsgId = intent.getStringExtra("request_msg_id");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                if (callBack != null) {
                    // Page numbers below 1 are raised to 1, so 0 or a negative value is reported
                    // as page 1.
                    if (pageNum <= 0) {
                        pageNum = 1;
                    }
                    ArrayList<IMMsg> imMoreMsgList = IMMsgManager.getInstance().queryMessagesBefore(chatUid, pageSize, queryTime, queryMsgId);
                    // Only a null list means failure. An empty list is still sent with code 1 and
                    // hasnext 0.
                    if (imMoreMsgList == null) {
                        callBack.send(2, null);
                        return;
                    }
                    XListData<IMMsg> listData = new XListData<IMMsg>();
                    listData.setList(imMoreMsgList);
                    listData.setPage(pageNum);
                    listData.setPageSize(pageSize);
                    // hasnext is 1 when the page came back full. For example, pageSize 100 with
                    // 100 rows gives 1, and 99 rows gives 0.
                    listData.setHasnext(imMoreMsgList.size() >= pageSize ? 1 : 0);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result_data", listData);
                    callBack.send(1, bundle);
                }
            }
            break;
            // Sets the coc value of one IM message. A value of -1, or an empty chat id or message
            // id, answers code 2 without writing. Otherwise the reply depends on whether the
            // update succeeded.
            case 73: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                int cocValue = intent.getIntExtra("request_param", -1);
                String chatUid = intent.getStringExtra("request_userid");
                String chatMsgId = intent.getStringExtra("request_msg_id");
                if (callBack != null) {
                    if (cocValue == -1 || TextUtils.isEmpty(chatUid) || TextUtils.isEmpty(chatMsgId)) {
                        callBack.send(2, null);
                        return;
                    }
                    boolean cocResult = IMMsgManager.getInstance().updateCocInvalid(chatUid, chatMsgId, cocValue);
                    if (cocResult) {
                        callBack.send(1, null);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // Sets an IM message's status the same way request 73 sets its coc value: missing
            // input answers code 2 without writing, and otherwise the update's result picks the
            // code.
            case 80: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                int status = intent.getIntExtra("request_param", -1);
                String chatUid = intent.getStringExtra("request_userid");
                String chatMsgId = intent.getStringExtra("request_msg_id");
                if (callBack != null) {
                    if (status == -1 || TextUtils.isEmpty(chatUid) || TextUtils.isEmpty(chatMsgId)) {
                        callBack.send(2, null);
                        return;
                    }
                    boolean cocResult = IMMsgManager.getInstance().updateMsgStatus(chatUid, chatMsgId, status);
                    if (cocResult) {
                        callBack.send(1, null);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // Marks messages of a chat read using a read time. A missing time (-1) or an empty
            // chat id answers code 2 without writing.
            case 81: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                long readTime = intent.getLongExtra("request_param", -1);
                String chatUid = intent.getStringExtra("request_userid");
                if (callBack != null) {
                    if (readTime == -1 || TextUtils.isEmpty(chatUid)) {
                        callBack.send(2, null);
                        return;
                    }
                    boolean readResult = IMMsgManager.getInstance().markMessagesRead(chatUid, readTime);
                    if (readResult) {
                        callBack.send(1, null);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            case 82: {
                int pageSize = intent.getIntExtra("request_page", 100);
                int pageNum = intent.getIntExtra("request_page_num", 1);
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                if (callBack != null) {
                    if (pageNum <= 0) {
                        pageNum = 1;
                    }
                    // Turns the page number into a row offset. For example, page 3 with pageSize
                    // 20 starts at row 40, and page 1 starts at row 0.
                    int offset = (pageNum - 1) * pageSize;
                    ArrayList<IMSession> list = IMSessionMsgManager.getInstance().querySessions(pageSize, offset);
                    // A null list answers code 2. An empty list is sent with code 1 and hasnext 0.
                    if (list != null) {
                        XListData<IMSession> listData = new XListData<IMSession>();
                        listData.setList(list);
                        listData.setPage(pageNum);
                        listData.setPageSize(pageSize);
                        listData.setHasnext(list.size() >= pageSize ? 1 : 0);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result_data", listData);
                        callBack.send(1, bundle);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // Sets a session's unread count. The update still runs when unreadcount is -1, but
            // that case always answers code 2.
            case 83: {
                String chatUid = intent.getStringExtra("request_userid");
                int unreadcount = intent.getIntExtra("request_param", -1);
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                if (callBack != null) {
                    boolean imMsgResult = IMSessionMsgManager.getInstance().updateUnreadCount(chatUid, unreadcount);
                    if (imMsgResult && unreadcount != -1) {
                        callBack.send(1, null);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // Adds or updates an IM user: it looks the user up by userId, adds the user when
            // absent and updates otherwise. The write's boolean decides between code 1 and code 2.
            case 84: {
                UserInfo userInfo = intent.getParcelableExtra("request_param");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                if (callBack != null) {
                    if (userInfo == null || TextUtils.isEmpty(userInfo.userId)) {
                        callBack.send(2, null);
                        return;
                    }

                    UserInfo imUser = IMUserManager.getInstance().queryUser(userInfo.userId);
                    if (imUser == null) {
                        boolean imMsgResult = IMUserManager.getInstance().addUser(userInfo);
                        if (imMsgResult) {
                            callBack.send(1, null);
                            return;
                        }
                        callBack.send(2, null);
                    } else {
                        boolean imMsgResult = IMUserManager.getInstance().updateUser(userInfo);
                        if (imMsgResult) {
                            callBack.send(1, null);
                            return;
                        }
                        callBack.send(2, null);
                    }
                }
            }
            break;
            // Saves an IM message that is being sent, using the flags false and true where request
            // 2 uses true and false. It replies with a new PureMsg wrapping the message and any
            // session the callback reported.
            case 85: {
                LogHelper.d("cmim_java", "发送消息 准备入库");
                IMMsg imMsg = intent.getParcelableExtra("request_param");
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                // The PureMsg is built before imMsg is checked, so it wraps whatever arrived. A
                // null imMsg skips the insert and answers code 2.
                final DataController.PureMsg pureMsg = new DataController.PureMsg(imMsg);
                if (callBack != null) {
                    boolean IMMsgManagerResult = false;
                    if (imMsg != null) {
                        IMMsgManagerResult = IMMsgManager.getInstance().insertMessage(imMsg, false, true, new IMSessionMsgManager.IMSessionCallback() {
                            @Override
                            public void onSessionChanged(IMSession imSession) {
                                pureMsg.imSession = imSession;
                            }
                        });
                    }
                    if (IMMsgManagerResult) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("request_param", pureMsg);
                        callBack.send(1, bundle);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // Replaces a stored IM message with the given one. A null message, or an empty chat id
            // or message id, answers code 2 without writing.
            case 86: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                IMMsg imMsg = intent.getParcelableExtra("request_param");
                String chatUid = intent.getStringExtra("request_userid");
                String chatMsgId = intent.getStringExtra("request_msg_id");
                if (callBack != null) {
                    if (imMsg == null || TextUtils.isEmpty(chatUid) || TextUtils.isEmpty(chatMsgId)) {
                        callBack.send(2, null);
                        return;
                    }
                    boolean imMsgResult = IMMsgManager.getInstance().updateMessage(chatUid, chatMsgId, imMsg);
                    if (imMsgResult) {
                        callBack.send(1, null);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // Returns the IM user stored for the chat id. An empty id, or no user found, answers
            // code 2.
            case 87: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                String chatUid = intent.getStringExtra("request_param");
                if (callBack != null) {
                    if (!TextUtils.isEmpty(chatUid)) {
                        UserInfo userInfo = IMUserManager.getInstance().queryUser(chatUid);
                        if (userInfo != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("result_data", userInfo);
                            callBack.send(1, bundle);
                            return;
                        }
                    }
                    callBack.send(2, null);
                }
            }
            break;
            // The sessions-loaded flag is stored whether or not a callback exists; the callback
            // only acknowledges with code 1.
            case 88: {
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                boolean isFinish = intent.getBooleanExtra("request_param", false);
                IMSessionMsgManager.getInstance().setSessionsLoaded(isFinish);
                if (callBack != null) {
                    callBack.send(1, null);
                }
            }
            break;
            // Lowers the unread count of a session by request_param. The one-element array lets
            // the anonymous callback hand back the new session, because locals captured by an
            // inner class must be final and cannot be reassigned.
            case 89: {
                String chatUid = intent.getStringExtra("request_userid");
                int reduceNum = intent.getIntExtra("request_param", -1);
                ResultReceiver callBack = intent.getParcelableExtra("result_call_back");
                final DataController.PureMsg _msg[] = new DataController.PureMsg[1];
                if (callBack != null) {
                    boolean retResult = IMSessionMsgManager.getInstance().reduceUnreadCount(chatUid, reduceNum, new IMSessionMsgManager.IMSessionCallback() {
                        @Override
                        public void onSessionChanged(IMSession imSession) {
                            _msg[0] = new DataController.PureMsg(imSession);
                        }
                    });
                    // A reduceNum of -1 always answers code 2. If the callback was never invoked,
                    // _msg[0] is still null, and code 1 is sent with a null parcelable.
                    if (retResult && reduceNum != -1) {
                        Bundle data = new Bundle();
                        data.putParcelable("request_param", _msg[0]);
                        callBack.send(1, data);
                        return;
                    }
                    callBack.send(2, null);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Answers an unread count for the type in request_param: 1 letters filtered by request_follow,
     * 2 system messages, 4 groups, 7 notices. Any other value sums system messages, letters and
     * groups. The reply echoes type and follow so a shared receiver can match answers to requests,
     * and nothing is counted without a receiver.
     */
    private static void countMessages(Intent intent) {
        int follow = intent.getIntExtra("request_follow", 0);
        int type = intent.getIntExtra("request_param", 0);
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
        int total = 0;
        if (resultReceiver != null) {
            switch (type) {
                case 1: {
                    total = MsgContentManager.getInstance().countUnReadByFollow(follow);
                }
                break;
                case 2: {
                    MessageRecord records;
                    int start = 0;
                    QUERY:
                    do {
                        // System messages are counted by paging 100 rows at a time with the
                        // arguments null and 2 until a page is null or empty. For example, 250
                        // rows give pages of 100, 100 and 50, then an empty page, for a total of
                        // 250.
                        records = SysMsgManager.getInstance().queryMessages(null, 2, 100, start);
                        if (records.msgList != null && !records.msgList.isEmpty()) {
                            start = start + 100;
                            total = total + records.msgList.size();
                        }
                        if (records.msgList == null || records.msgList.isEmpty()) {
                            break QUERY;
                        }
                    } while (true);
                }
                break;
                case 4: {
                    total = GroupMsgManager.getInstance().countUnread();
                }
                break;
                case 7: {
                    total = GroupNoticeManager.getInstance().countUnread();
                }
                break;
                // The default sums system messages, counted by the same paging, plus letters for
                // the follow value plus groups. Group notices are not part of this sum.
                default: {
                    MessageRecord records;
                    int start = 0;
                    QUERY:
                    do {
                        records = SysMsgManager.getInstance().queryMessages(null, 2, 100, start);
                        // Here start advances before the empty check. The extra increment after
                        // the last page does no harm, because the loop exits next.
                        start = start + 100;
                        if (records.msgList != null && !records.msgList.isEmpty()) {
                            total = total + records.msgList.size();
                        }
                        if (records.msgList == null || records.msgList.isEmpty()) {
                            break QUERY;
                        }
                    } while (true);

                    total = total + MsgContentManager.getInstance().countUnReadByFollow(follow);
                    total = total + GroupMsgManager.getInstance().countUnread();
                }
                break;
            }
            Bundle result = new Bundle();
            result.putInt("request_param", type);
            result.putInt("request_follow", follow);
            result.putInt("result_data", total);
            resultReceiver.send(1, result);
        }
    }

    /**
     * Sends conversation pages to the receiver, one code-1 callback per page, up to
     * request_page_num pages. request_follow is the conversation type (default -1). Page contents
     * are sent even when empty, and when every page was empty a code 2 follows them, so receivers
     * must handle both codes for one request.
     */
    private static void queryConversationPages(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
        boolean success = false;
        if (resultReceiver != null) {
            int type = intent.getIntExtra("request_follow", -1);
            int pageSize = intent.getIntExtra("request_page", 100);
            int offset = intent.getIntExtra("request_offset", 0);
            // The default of 1 means a single query unless the caller asks for more pages.
            int pageMax = intent.getIntExtra("request_page_num", 1);
            int page = 0;
            QUERY:
            do {
                ArrayList<UserInfo> results = ConversationManager.getInstance().getConversationList(null, type, true, pageSize, offset);
                // Advances the offset by pageSize after each page. With pageSize 100 and
                // offset 0, the next query starts at 100.
                offset = offset + pageSize;
                page++;
                if (!results.isEmpty()) {
                    success = true;
                }
                Bundle data = new Bundle();
                data.putParcelableArrayList("result_data", results);
                resultReceiver.send(1, data);
                // Stops at the first empty page or once pageMax pages are sent. For example,
                // pageMax 3 with full pages of 100 sends the pages starting at offsets 0, 100 and
                // 200.
                if (results.isEmpty() || page >= pageMax) {
                    break QUERY;
                }
            } while (true);

            if (!success) {
                resultReceiver.send(2, null);
            }
        }
    }

    /**
     * Batch-saves a PureMsg list. The messages go to letter storage, and their userInfo objects
     * become conversations and account records. Both lists are filled in one pass, so index i in
     * each comes from the same PureMsg. A null or empty list does nothing, and no reply is ever
     * sent.
     */
    private static void saveMessages(Intent intent) {
        if (intent == null) {
            return;
        }
        ArrayList<DataController.PureMsg> msgs = intent.getParcelableArrayListExtra("request_param");
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        List<UserInfo> users = new ArrayList<>(msgs.size());
        List<BaseMessage> msgContentList = new ArrayList<>(msgs.size());
        for (DataController.PureMsg msg : msgs) {
            msgContentList.add(msg.baseMessage);
            users.add(msg.userInfo);
        }
        MsgContentManager.getInstance().saveMessages(msgContentList);
        ConversationManager.getInstance().addConversations(users);
        AccountDataManager.getInstance().addOrUpdateAccounts(users);
    }

    /**
     * Sends all letters of one user in pages of 100 rows with no page limit. It stops after the
     * first empty or null page, and that page is itself sent with code 1. A missing user id or
     * receiver does nothing.
     */
    private static void queryMsgContentPages(Intent intent) {
        String userId = intent.getStringExtra("request_param");
        boolean success = false;
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
        if (!TextUtils.isEmpty(userId) && resultReceiver != null) {
            int offset = 0;
            MessageRecord record;
            do {
                // -1 is passed as the second query argument for every page, the same value
                // queryRecordPages uses.
                record = MsgContentManager.getInstance().queryMessages(userId, -1, 100, offset);
                offset = offset + 100;
                if (record.msgList != null && !record.msgList.isEmpty()) {
                    success = true;
                }
                Bundle result = new Bundle();
                result.putParcelable("result_data", record);
                resultReceiver.send(1, result);
                if (record.msgList == null || record.msgList.isEmpty()) {
                    break;
                }
            } while (true);

            // Code 2 follows only when no page held any messages. For a user with no letters, the
            // receiver gets code 1 with an empty record and then code 2.
            if (!success) {
                resultReceiver.send(2, null);
            }
        }
    }

    /**
     * Pages messages from one store chosen by request_database. Types 1 (letters) and 4 (groups)
     * use only the first id, type 2 (system) uses the whole array, and type 7 (notices) ignores
     * the ids. A null or empty id array, or a missing receiver, returns with no callback.
     */
    private static void queryRecordPages(Intent intent) {
        int type = intent.getIntExtra("request_database", 1);
        String[] userIds = intent.getStringArrayExtra("request_param");
        int pageSize = intent.getIntExtra("request_page", 100);
        int offset = intent.getIntExtra("request_offset", 0);
        int pageMax = intent.getIntExtra("request_page_num", 1);
        boolean success = false;
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
        if (userIds == null || userIds.length <= 0 || resultReceiver == null) {
            return;
        }
        int page = 0;
        QUERY:
        do {
            MessageRecord record = null;
            switch (type) {
                case 1:
                    if (!TextUtils.isEmpty(userIds[0])) {
                        record = MsgContentManager.getInstance().queryMessages(userIds[0], -1, pageSize, offset);
                    }
                    break;
                case 2:
                    record = SysMsgManager.getInstance().queryMessages(userIds, -1, pageSize, offset);
                    break;
                case 4:
                    if (!TextUtils.isEmpty(userIds[0])) {
                        record = GroupMsgManager.getInstance().queryMessages(userIds[0], -1, pageSize, offset);
                    }
                    break;
                case 7:
                    record = GroupNoticeManager.getInstance().getNotices(pageSize, offset);
                    break;
            }
            offset = offset + pageSize;
            page++;
            // A record with a non-null list counts as success even when the list is empty. success
            // never resets, so once it is set any later page is sent too, even a null record.
            if (record != null && record.msgList != null) {
                success = true;
            }
            if (success) {
                Bundle result = new Bundle();
                result.putParcelable("result_data", record);
                resultReceiver.send(1, result);
            }
            // The loop ends on a null record, a null or empty list, or when pageMax pages were
            // fetched. An unsupported type, or an empty first id for types 1 and 4, ends it on the
            // first pass.
            if (record == null || record.msgList == null || record.msgList.isEmpty() || page >= pageMax) {
                break QUERY;
            }
        } while (true);

        // Code 2 is sent only when the first query gave no list. For example, type 3 leaves record
        // null, so the loop ends at once and code 2 is the only reply.
        if (!success) resultReceiver.send(2, null);
    }

    /**
     * Finds system messages by the extra1 value in request_param and returns them. The code is 1
     * when any are found and 2 otherwise, with the list attached either way. countByTimeAndMsg is
     * called for each found message with its time and text, and its return value is ignored.
     */
    private static void syncSysMsgs(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_call_back");
        if (resultReceiver != null) {
            String param = intent.getStringExtra("request_param");
            Bundle data = new Bundle();
            ArrayList<BaseMessage> msgs = SysMsgManager.getInstance().queryByExtra1(param);
            data.putParcelableArrayList("result_data", msgs);
            int resultCode = 2;
            if (msgs.size() > 0) {
                resultCode = 1;
                for (BaseMessage msg : msgs) {
                    SysMsgManager.getInstance().countByTimeAndMsg(msg.msgOnlineTime, msg.msgText);
                }
            }
            resultReceiver.send(resultCode, data);
        }
    }

    /**
     * Looks up accounts by id and returns them in the order of the requested ids, skipping ids
     * with no account. An id listed twice appears twice. The reply is always code 1, possibly with
     * an empty list, and the lookup runs even when no receiver is present.
     */
    private static void queryUsers(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra("request_param");
        ResultReceiver callback = intent.getParcelableExtra("result_call_back");
        HashMap<String, UserInfo> results = AccountDataManager.getInstance().getAccountsByIds(ids);
        ArrayList<UserInfo> users = new ArrayList<>();
        if (results != null) {
            for (String id : ids) {
                UserInfo info = results.get(id);
                if (info != null) {
                    users.add(info);
                }
            }
        }
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("result_data", users);
            callback.send(1, bundle);
        }
    }
}
