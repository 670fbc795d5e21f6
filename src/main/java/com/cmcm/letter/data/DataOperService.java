/*
 * Runs database reads and writes for the letter, group, group-notice, system-message and
 * instant-message stores off the main thread, as a single IntentService that dispatches on an
 * integer request type. Each intent carries its inputs as extras such as request_param,
 * request_userid or request_gid, and most carry a ResultReceiver under result_call_back. That
 * receiver gets code 1 with a result Bundle on success, and code 2, usually with no Bundle, when
 * nothing was found or a write failed. onHandleIntent handles short requests inline and hands
 * paged or multi-step ones to static helpers, some of which send several code 1 replies for one
 * request before a final code 2. All storage goes through singleton managers obtained by
 * getInstance, and the service holds no fields of its own between intents.
 */
package com.cmcm.letter.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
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
import com.ralviria.recordlib.service.util.LogHelper;
import com.welsalia.xbean.XListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataOperService extends IntentService {

    /**
     * Passes the worker-thread name to IntentService, which queues incoming intents and handles
     * them one at a time on that thread, so two requests never run inside this class at once.
     */
    public DataOperService() {
        super("data_oper_service");
    }

    /**
     * Reads request_type and runs exactly one case; an absent type arrives as 0 and falls to
     * default, which does nothing. Many cases reply only when a receiver is present, so a caller
     * that omits result_call_back still gets the side effect, just without a reply. A break inside
     * a case leaves the whole switch, which several cases use to end early without replying.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final int REQUEST_TYPE = intent.getIntExtra("request_type", 0);
        switch (REQUEST_TYPE) {
            // Looks up one conversation by user id. A request_database of 1 queries conversation
            // type 3 and a value of 4 queries type 4; any other value leaves the list null, and
            // the receiver still gets code 1, but with a null result_data.
            case 1: {
                int requestDest = intent.getIntExtra("request_database", 1);
                String userId = intent.getStringExtra("request_param");
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    // The manager takes a list of ids, so the single id is wrapped in a
                    // one-element list before the query.
                    ArrayList<String> userIds = new ArrayList<>();
                    userIds.add(userId);
                    ArrayList<UserInfo> userInfos = null;
                    if (requestDest == 1) {
                        userInfos = ConversationManager.getInstance().queryConversations(userIds, 3, true, -1, -1);
                    } else if (requestDest == 4) {
                        userInfos = ConversationManager.getInstance().queryConversations(userIds, 4, true, -1, -1);
                    }

                    // Only the first match is kept; an empty or null list leaves userInfo null,
                    // and that null is what gets sent.
                    UserInfo userInfo = null;
                    if (null != userInfos && !userInfos.isEmpty()) {
                        userInfo = userInfos.get(0);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result_data", userInfo);
                    receiver.send(1, bundle);
                }
                break;
            }
            // Saves one incoming message into the store chosen by msgType and echoes the message
            // back under request_param when the save reports a change. For msgType 11 the parcel
            // holds either a chat message (imMsg) or a control record (imMsgControl) that updates
            // session and read state instead of adding a message. requestMsg is also the object
            // sent back, so the callbacks below write into what the receiver gets.
            case 2: {
                DataController.PureMsg requestMsg = intent.getParcelableExtra("request_param");
                ResultReceiver receiverSaveDiff = intent.getParcelableExtra("result_call_back");
                boolean needCallBack = false;
                if (null != requestMsg) {
                    if (requestMsg.msgType == 2) {
                        // A system message with an id first deletes any stored copy with that id,
                        // so saving the same message again replaces the old row rather than adding
                        // a second one. Without an id the delete is skipped and the save goes
                        // ahead.
                        if (null != requestMsg.baseMessage && !TextUtils.isEmpty(requestMsg.baseMessage.msgId)) {
                            SysMsgManager.getInstance().deleteMessage(requestMsg.baseMessage.msgId);
                        }
                        needCallBack = SysMsgManager.getInstance().saveMessage(requestMsg.baseMessage);
                    } else if (requestMsg.msgType == 1) {
                        // Letter messages are saved together with the sender's UserInfo, while
                        // group messages hand the whole PureMsg to the group store.
                        needCallBack = MsgContentManager.getInstance().saveMessage(requestMsg.userInfo, requestMsg.baseMessage);
                    } else if (requestMsg.msgType == 4) {
                        needCallBack = GroupMsgManager.getInstance().saveMessage(requestMsg);
                    } else if (requestMsg.msgType == 7) {
                        needCallBack = GroupNoticeManager.getInstance().saveMessage(requestMsg.baseMessage);
                    } else if (requestMsg.msgType == 11) {
                        if (null != requestMsg.imMsg) {
                            LogHelper.d("cmim_java", "im消息准备入库 ");
                            // The callback stores the session produced by the save on the same
                            // PureMsg that is sent back, so the receiver sees the updated session
                            // along with the message. requestMsg can be captured here because it
                            // is never reassigned.
                            needCallBack = IMMsgManager.getInstance().saveMessage(requestMsg.imMsg, true, false, new IMSessionMsgManager.IMSessionCallback() {
                                @Override
                                public void onSessionChanged(IMSession session) {
                                    requestMsg.imSession = session;
                                }
                            });
                        } else if (null != requestMsg.imMsgControl) {
                            LogHelper.d("cmim_java", "控制消息准备入库 ");
                            // A fresh map records which of the four control updates below
                            // succeeded, keyed coc_all, read_time, read_msg_id and coc_expire, and
                            // it travels back inside the echoed message. The updates are
                            // independent, so one failing does not stop the others from running.
                            requestMsg.imMsgControl.updateSuccessRetMap = new HashMap<>();
                            if (!TextUtils.isEmpty(requestMsg.imMsgControl.coc_all)) {
                                LogHelper.d("cmim_java", "控制消息 修改tatalCOC ");
                                // Only totalCOC is set on an otherwise blank session, and that
                                // session is handed to updateSession as the change to apply for
                                // chat_uid.
                                IMSession tmpIMSession = new IMSession();
                                tmpIMSession.totalCOC = requestMsg.imMsgControl.coc_all;
                                boolean imMsgResult = IMSessionMsgManager.getInstance().updateSession(requestMsg.imMsgControl.chat_uid, tmpIMSession, new IMSessionMsgManager.IMSessionCallback() {
                                    @Override
                                    public void onSessionChanged(IMSession session) {
                                        requestMsg.imSession = session;
                                    }
                                });
                                if (imMsgResult) {
                                    requestMsg.imMsgControl.updateSuccessRetMap.put("coc_all", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 修改tatalCOC imMsgResult " + imMsgResult);
                            }
                            // A read_time of -1 means none was sent; any other value is passed
                            // with chat_uid to markReadBefore.
                            if (requestMsg.imMsgControl.read_time != -1L) {
                                LogHelper.d("cmim_java", "控制消息 根据read_time修改已读 pureMsg.imMsgControl.read_time " + requestMsg.imMsgControl.read_time);
                                boolean imMsgResult = IMMsgManager.getInstance().markReadBefore(requestMsg.imMsgControl.chat_uid, requestMsg.imMsgControl.read_time);
                                if (imMsgResult) {
                                    requestMsg.imMsgControl.updateSuccessRetMap.put("read_time", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 根据read_time修改已读 imMsgResult " + imMsgResult);
                            }
                            if (!TextUtils.isEmpty(requestMsg.imMsgControl.read_msg_id)) {
                                LogHelper.d("cmim_java", "控制消息 根据read_msg_id修改已读 pureMsg.imMsgControl.read_msg_id " + requestMsg.imMsgControl.read_msg_id);
                                // A single message is marked by its id with read state 2.
                                boolean imMsgResult = IMMsgManager.getInstance().updateReadState(requestMsg.imMsgControl.chat_uid, requestMsg.imMsgControl.read_msg_id, 2);
                                if (imMsgResult) {
                                    requestMsg.imMsgControl.updateSuccessRetMap.put("read_msg_id", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 根据read_msg_id修改已读 imMsgResult " + imMsgResult);
                            }
                            // coc_expire works only as a flag here: any value other than -1 sets
                            // the coc state of msg_id to 1, and the value itself is only logged.
                            if (requestMsg.imMsgControl.coc_expire != -1) {
                                LogHelper.d("cmim_java", "控制消息 coc失效 coc_expire " + requestMsg.imMsgControl.coc_expire);
                                boolean imMsgResult = IMMsgManager.getInstance().updateCocState(requestMsg.imMsgControl.chat_uid, requestMsg.imMsgControl.msg_id, 1);
                                if (imMsgResult) {
                                    requestMsg.imMsgControl.updateSuccessRetMap.put("coc_expire", true);
                                }
                                LogHelper.d("cmim_java", "控制消息 控制消息 coc失效 imMsgResult " + imMsgResult);
                            }
                            // One successful update is enough to notify. When none succeeds, the
                            // control message produces no reply at all.
                            if (null != requestMsg.imMsgControl.updateSuccessRetMap && requestMsg.imMsgControl.updateSuccessRetMap.size() > 0) {
                                needCallBack = true;
                            }
                        }
                    }

                    // The reply carries both msgType and the message, so the receiver can route it
                    // by type before unpacking the parcel.
                    if (needCallBack && null != receiverSaveDiff) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_msg_type", requestMsg.msgType);
                        bundle.putParcelable("request_param", requestMsg);
                        receiverSaveDiff.send(1, bundle);
                    }
                }
                break;
            }
            // Deletes stored messages for a list of user ids in the store named by
            // request_database (1, 2, 4 or 7) and returns the unread info the manager reports for
            // them. An unsupported store or an empty id list gives code 2 without any deletion.
            case 3: {
                ArrayList<String> requestUserIds = intent.getStringArrayListExtra("request_param");
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                int requestDest = intent.getIntExtra("request_database", -1);
                if (requestDest == 2 || requestDest == 1 || requestDest == 4 || requestDest == 7) {
                    if (!requestUserIds.isEmpty()) {
                        if (null != receiver) {
                            ArrayList<DataController.UnReadMsgInfo> unReadMsgInfos = null;
                            if (requestDest == 1) {
                                unReadMsgInfos = MsgContentManager.getInstance().deleteByUserIds(requestUserIds);
                            } else if (requestDest == 2) {
                                unReadMsgInfos = SysMsgManager.getInstance().deleteByUserIds(requestUserIds);
                            } else if (requestDest == 4) {
                                unReadMsgInfos = GroupMsgManager.getInstance().deleteByUserIds(requestUserIds);
                            } else if (requestDest == 7) {
                                unReadMsgInfos = GroupNoticeManager.getInstance().deleteByUserIds(requestUserIds);
                            }
                            // Code 1 carries the unread info; code 2 means the manager returned
                            // none.
                            if (null != unReadMsgInfos && !unReadMsgInfos.isEmpty()) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("result_data", unReadMsgInfos);
                                receiver.send(1, bundle);
                            } else {
                                receiver.send(2, null);
                            }
                        }
                    } else if (null != receiver) {
                        receiver.send(2, null);
                    }
                } else if (null != receiver) {
                    receiver.send(2, null);
                }
                break;
            }
            case 4: {
                countMessages(intent);
                break;
            }
            // Marks messages read in one store chosen by request_param, or in all four stores when
            // the value is none of 1, 2, 4, 7 or 8. Value 8 goes to the letter store like 1.
            // request_conv_type is passed only to that store and is null when the extra is absent.
            case 5: {
                int dataType = intent.getIntExtra("request_param", 0);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                ArrayList<String> userIds = intent.getStringArrayListExtra("request_userid");
                Integer type = (Integer) intent.getSerializableExtra("request_conv_type");
                boolean resultReadNotify;
                if (dataType == 2) {
                    resultReadNotify = SysMsgManager.getInstance().markRead(userIds);
                } else if (dataType == 1 || dataType == 8) {
                    resultReadNotify = MsgContentManager.getInstance().markRead(userIds, type);
                } else if (dataType == 4) {
                    resultReadNotify = GroupMsgManager.getInstance().markRead(userIds);
                } else if (dataType == 7) {
                    resultReadNotify = GroupNoticeManager.getInstance().markRead(userIds);
                } else {
                    // 未指定类型时全部处理，每一项都要执行
                    resultReadNotify = SysMsgManager.getInstance().markRead(null)
                            | MsgContentManager.getInstance().markRead(null, null)
                            | GroupMsgManager.getInstance().markRead(null)
                            | GroupNoticeManager.getInstance().markRead(null);
                }
                // Code 1 means at least one markRead call reported true; in the fallback branch
                // that is any one of the four stores.
                if (null != receiver) {
                    if (resultReadNotify) {
                        receiver.send(1, null);
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            case 6: {
                loadConversationPages(intent);
                break;
            }
            // Counts system messages for one user. A count of zero is reported as code 2 rather
            // than as a zero value; the count is still taken when there is no receiver.
            case 8: {
                String userId = intent.getStringExtra("request_userid");
                int count = SysMsgManager.getInstance().countByUserId(userId);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    if (count > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_data", count);
                        receiver.send(1, bundle);
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Counts letter messages across the given users; request_msg_content, default true, is
            // passed through as the withContent flag, and a zero count gives code 2.
            case 9: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    ArrayList<String> userIds = intent.getStringArrayListExtra("request_param");
                    boolean withContent = intent.getBooleanExtra("request_msg_content", true);
                    int count = MsgContentManager.getInstance().countByUserIds(userIds, withContent);
                    if (null != receiver) {
                        if (count > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result_data", count);
                            receiver.send(1, bundle);
                        } else {
                            receiver.send(2, null);
                        }
                    }
                }
                break;
            }
            // Works like type 2 but without control or instant messages. A system message is saved
            // without first deleting an older copy and never triggers a reply, and the reply
            // bundle carries only the message type, not the message itself.
            case 16: {
                DataController.PureMsg requestMsg = intent.getParcelableExtra("request_param");
                ResultReceiver receiverSaveDiff = intent.getParcelableExtra("result_call_back");
                boolean needCallBack = false;
                if (null != requestMsg) {
                    if (requestMsg.msgType == 2) {
                        SysMsgManager.getInstance().saveMessage(requestMsg.baseMessage);
                    } else if (requestMsg.msgType == 1) {
                        needCallBack = MsgContentManager.getInstance().saveMessage(requestMsg.userInfo, requestMsg.baseMessage);
                    } else if (requestMsg.msgType == 4) {
                        needCallBack = GroupMsgManager.getInstance().saveMessage(requestMsg);
                    } else if (requestMsg.msgType == 7) {
                        needCallBack = GroupNoticeManager.getInstance().saveMessage(requestMsg.baseMessage);
                    }
                    if (needCallBack && null != receiverSaveDiff) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_msg_type", requestMsg.msgType);
                        receiverSaveDiff.send(1, bundle);
                    }
                }
                break;
            }
            // Removes the conversations for the listed ids; no reply is sent.
            case 17: {
                if (null != intent) {
                    ArrayList<String> userIds = intent.getStringArrayListExtra("request_param");
                    ConversationManager.getInstance().removeConversations(userIds);
                }
                break;
            }
            case 18: {
                saveMessage(intent);
                break;
            }
            case 19: {
                loadMessageRecords(intent);
                break;
            }
            case 20: {
                loadMessagePages(intent);
                break;
            }
            // Deletes one message matched by time and content, then refreshes the conversation
            // preview from what is now the latest message. Types 1 and 4 need a non-empty
            // request_userid, and type 4 also uses request_gid for both the removal and the
            // preview. Any other msgDest, or a missing user id, leaves the switch with no reply.
            case 21: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    int msgDest = intent.getIntExtra("request_param", 0);
                    String userId = intent.getStringExtra("request_userid");
                    String gid = intent.getStringExtra("request_gid");
                    long msgTime = intent.getLongExtra("request_msg_time", 0L);
                    String msgContent = intent.getStringExtra("request_msg_content");
                    int removed;
                    MessageRecord record;
                    if (msgDest == 1) {
                        if (TextUtils.isEmpty(userId)) {
                            break;
                        }
                        removed = MsgContentManager.getInstance().removeMessage(userId, msgTime, msgContent);
                        record = MsgContentManager.getInstance().queryLatestRecord(userId);
                    } else if (msgDest == 2) {
                        // The system store is matched by time and content alone. Its latest record
                        // is still looked up by userId, but the preview update below applies only
                        // to types 1 and 4.
                        removed = SysMsgManager.getInstance().removeMessage(msgTime, msgContent);
                        record = SysMsgManager.getInstance().queryLatestRecord(userId);
                    } else {
                        if (msgDest != 4 || TextUtils.isEmpty(userId)) {
                            break;
                        }
                        removed = GroupMsgManager.getInstance().removeMessage(gid, userId, msgTime, msgContent);
                        record = GroupMsgManager.getInstance().queryLatestRecord(gid);
                    }
                    // The first entry of the latest record is taken as the newest message. If the
                    // list is empty, the preview is reset to empty text, time 0 and type 0, which
                    // is the case where the last message of a chat was deleted.
                    if (null != record && null != record.msgList) {
                        ArrayList<BaseMessage> msgList = record.msgList;
                        String lastText = "";
                        long lastTime = 0L;
                        int lastType = 0;
                        if (msgList.size() != 0) {
                            lastText = msgList.get(0).msgText;
                            lastTime = msgList.get(0).msgOnlineTime;
                            lastType = msgList.get(0).type;
                        }
                        if (msgDest == 1) {
                            ConversationManager.getInstance().updateLastMessage(userId, lastText, lastTime, lastType);
                        } else if (msgDest == 4) {
                            ConversationManager.getInstance().updateLastMessage(gid, lastText, lastTime, lastType);
                        }
                    }
                    // Only a removal of at least one row is reported. When nothing matched, no
                    // reply is sent at all, not even code 2.
                    if (removed > 0 && null != receiver) {
                        receiver.send(1, null);
                    }
                }
                break;
            }
            // Returns one page of unread info from the letter store, with request_page (default
            // 100) as the page size and request_offset (default 0) as the start. The list goes
            // back with code 1 even when it is empty.
            case 22: {
                int page = intent.getIntExtra("request_page", 100);
                int offset = intent.getIntExtra("request_offset", 0);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    ArrayList<DataController.UnReadMsgInfo> unReadMsgInfos = MsgContentManager.getInstance().queryUnreadInfos(page, offset);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("result_data", unReadMsgInfos);
                    receiver.send(1, bundle);
                }
                break;
            }
            // Passes user, online time, local time, result time, content and a revision value
            // (request_param, default 262) to updateMessageTime in the letter store (1) or group
            // store (4). The receiver always gets code 1 with the manager's return value, which
            // stays 0 for any other store, so callers have to read result_data rather than the
            // code.
            case 23: {
                if (null != intent) {
                    int msgDest = intent.getIntExtra("request_database", 1);
                    long msgTimeOnline = intent.getLongExtra("time_online", 0L);
                    String userId = intent.getStringExtra("request_userid");
                    long msgTimeLocal = intent.getLongExtra("result_local_time", 0L);
                    long resultTime = intent.getLongExtra("result_time", 0L);
                    String msgContent = intent.getStringExtra("request_msg_content");
                    int msgRev = intent.getIntExtra("request_param", 262);
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");

                    int updRet = 0;
                    if (null != receiver) {
                        if (msgDest == 1) {
                            updRet = MsgContentManager.getInstance().updateMessageTime(userId, msgTimeOnline, msgTimeLocal, resultTime, msgContent, msgRev);
                        } else if (msgDest == 4) {
                            updRet = GroupMsgManager.getInstance().updateMessageTime(userId, msgTimeOnline, msgTimeLocal, resultTime, msgContent, msgRev);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_data", updRet);
                        receiver.send(1, bundle);
                    }
                }
                break;
            }
            // Runs redundant-data cleanup with its flag set to true; there is no receiver and no
            // reply.
            case 24: {
                RedunDataCleaner.getInstance().cleanRedundantData(true);
                break;
            }
            // Reports the latest sync time kept by the system store, as a long under result_data.
            case 25: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        long lastTime = SysMsgManager.getInstance().getLatestSyncTime();
                        Bundle bundle = new Bundle();
                        bundle.putLong("result_data", lastTime);
                        receiver.send(1, bundle);
                    }
                }
                break;
            }
            // Answers whether the user has a letter message of the given type. A missing user id
            // or a type of -1 skips the query and returns false with code 1, so false means either
            // no such message or an incomplete request.
            case 32: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        String userId = intent.getStringExtra("request_userid");
                        int msgType = intent.getIntExtra("result_msg_type", -1);
                        boolean isRead = false;
                        if (!TextUtils.isEmpty(userId) && msgType != -1) {
                            isRead = MsgContentManager.getInstance().hasMessageOfType(userId, msgType);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("result_data", isRead);
                        receiver.send(1, bundle);
                    }
                }
                break;
            }
            // Returns the latest system messages with no user filter, since null is passed as the
            // id list.
            case 33: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        ArrayList<BaseMessage> unReadInfos = SysMsgManager.getInstance().queryLatestMessages(null);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("result_data", unReadInfos);
                        receiver.send(1, bundle);
                    }
                }
                break;
            }
            // Refreshes the conversations for the listed ids; no reply is sent.
            case 34: {
                if (null != intent) {
                    ArrayList<String> userIds = intent.getStringArrayListExtra("request_param");
                    ConversationManager.getInstance().refreshConversations(userIds);
                }
                break;
            }
            case 35: {
                syncSysMessages(intent);
                break;
            }
            // Fetches the latest messages for the listed ids from store 1, 2, 4 or 7. An unknown
            // store, or an empty or missing id list, gets code 2 before any query runs; otherwise
            // the list goes back with code 1 even if it is empty.
            case 36: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        int requestDest = intent.getIntExtra("request_param", 0);
                        ArrayList<String> requestUserIds = intent.getStringArrayListExtra("request_userid");
                        if (requestDest != 2 && requestDest != 1 && requestDest != 4 && requestDest != 7) {
                            receiver.send(2, null);
                            break;
                        }
                        if (null == requestUserIds || requestUserIds.isEmpty()) {
                            receiver.send(2, null);
                            break;
                        }
                        ArrayList<BaseMessage> baseMessageList = null;
                        Bundle bundle = new Bundle();
                        if (requestDest == 1) {
                            baseMessageList = MsgContentManager.getInstance().queryLatestMessages(requestUserIds);
                        } else if (requestDest == 4) {
                            baseMessageList = GroupMsgManager.getInstance().queryLatestMessages(requestUserIds);
                        } else if (requestDest == 2) {
                            baseMessageList = SysMsgManager.getInstance().queryLatestMessages(requestUserIds);
                        } else if (requestDest == 7) {
                            baseMessageList = GroupNoticeManager.getInstance().queryLatestMessages(requestUserIds);
                        }
                        bundle.putParcelableArrayList("result_data", baseMessageList);
                        receiver.send(1, bundle);
                    }
                }
                break;
            }
            // Fetches the single newest message of one store: queryRecord with a page size of 1 at
            // offset 0 for stores 1, 2 and 4, and queryLatestRecord for group notices (7). Code 2
            // carries an explicit null result_data, so callers can read the key in either case.
            case 37: {
                if (null != intent) {
                    int requestDest = intent.getIntExtra("request_database", 1);
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    MessageRecord records = null;
                    if (requestDest == 1) {
                        records = MsgContentManager.getInstance().queryRecord(null, 2, 1, 0);
                    } else if (requestDest == 2) {
                        records = SysMsgManager.getInstance().queryRecord(null, 2, 1, 0);
                    } else if (requestDest == 4) {
                        records = GroupMsgManager.getInstance().queryRecord(null, 2, 1, 0);
                    } else if (requestDest == 7) {
                        records = GroupNoticeManager.getInstance().queryLatestRecord();
                    }
                    Bundle bundle = new Bundle();
                    if (null != records && null != records.msgList && !records.msgList.isEmpty()) {
                        BaseMessage baseMessage = records.msgList.get(0);
                        bundle.putParcelable("result_data", baseMessage);
                        receiver.send(1, bundle);
                    } else {
                        bundle.putParcelable("result_data", null);
                        receiver.send(2, bundle);
                    }
                }
                break;
            }
            // Counts group messages over the group ids in request_param; a count of zero is
            // reported as code 2.
            case 38: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    ArrayList<String> groupIds = intent.getStringArrayListExtra("request_param");
                    boolean withContent = intent.getBooleanExtra("request_msg_content", true);
                    int count = GroupMsgManager.getInstance().countByGroupIds(groupIds, withContent);
                    if (null != receiver) {
                        if (count > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result_data", count);
                            receiver.send(1, bundle);
                        } else {
                            receiver.send(2, null);
                        }
                    }
                }
                break;
            }
            // Saves the group members from request_param. When request_msg_content is true, the
            // same users are also written to the account store. A null or empty list does nothing.
            case 39: {
                if (null != intent) {
                    final ArrayList<UserInfo> info = intent.getParcelableArrayListExtra("request_param");
                    final boolean updateMyInfo = intent.getBooleanExtra("request_msg_content", false);
                    if (null != info && !info.isEmpty()) {
                        GroupMemberManager.getInstance().saveMembers(info);
                        if (updateMyInfo) {
                            AccountDataManager.getInstance().saveUsers(info);
                        }
                    }
                }
                break;
            }
            // Sets the admin string of a group. An empty string is skipped, so clearing admins has
            // to go through type 41, which passes null.
            case 40: {
                if (null != intent) {
                    final String gid = intent.getStringExtra("request_gid");
                    final String admins = intent.getStringExtra("request_param");
                    if (!TextUtils.isEmpty(admins)) {
                        GroupMemberManager.getInstance().updateAdmins(gid, admins);
                    }
                }
                break;
            }
            case 41: {
                if (null != intent) {
                    final String gid = intent.getStringExtra("request_gid");
                    GroupMemberManager.getInstance().updateAdmins(gid, null);
                }
                break;
            }
            // Passes all notice fields straight to updateNotice. Missing int and long extras
            // arrive as 0 and missing strings as null.
            case 48: {
                if (null != intent) {
                    String requestGid = intent.getStringExtra("request_gid");
                    String requestUserId = intent.getStringExtra("request_userid");
                    int requestGAdminRev = intent.getIntExtra("request_param", 0);
                    String resultUserId = intent.getStringExtra("result_userid");
                    int resultGAdminRev = intent.getIntExtra("result_msg_type", 0);
                    String requestGroupNoticeContent = intent.getStringExtra("request_msg_content");
                    long timeOnLine = intent.getLongExtra("time_online", 0L);
                    GroupNoticeManager.getInstance().updateNotice(requestGid, requestUserId, requestGAdminRev, resultUserId, resultGAdminRev, requestGroupNoticeContent, timeOnLine);
                }
                break;
            }
            // Forces userType to 4 before saving the user as an account; 4 is also the userType
            // that type 65 requires.
            case 49: {
                if (null != intent) {
                    UserInfo requestUserInfo = intent.getParcelableExtra("request_param");
                    if (null != requestUserInfo) {
                        requestUserInfo.userType = 4;
                        AccountDataManager.getInstance().saveUser(requestUserInfo);
                    }
                }
                break;
            }
            // Users arrive as one string in request_param and are parsed by DataExchangeUtil.
            // Nothing is written when parsing yields null or an empty list.
            case 50: {
                if (null != intent) {
                    ArrayList<UserInfo> userInfos = DataExchangeUtil.parseUsers(intent.getStringExtra("request_param"));
                    if (null != userInfos && !userInfos.isEmpty()) {
                        AccountDataManager.getInstance().updateUsers(userInfos);
                    }
                }
                break;
            }
            // Returns one page of accounts of size request_page (default 100) starting at
            // request_offset. The list is sent as a single string from
            // DataExchangeUtil.formatUsers rather than as parcelables, and an empty page gives
            // code 2.
            case 51: {
                if (null != intent) {
                    int requestPage = intent.getIntExtra("request_page", 100);
                    int requestOffset = intent.getIntExtra("request_offset", 0);
                    ResultReceiver receiverMpl = intent.getParcelableExtra("result_call_back");
                    if (null != receiverMpl) {
                        ArrayList<UserInfo> accountList = AccountDataManager.getInstance().queryUsers(requestPage, requestOffset);
                        boolean isPageReadBetter = false;
                        // The flag ends up true exactly when the page is non-empty.
                        isPageReadBetter |= accountList.isEmpty() ? false : true;
                        if (isPageReadBetter) {
                            Bundle bundle = new Bundle();
                            bundle.putString("result_data", DataExchangeUtil.formatUsers(accountList));
                            receiverMpl.send(1, bundle);
                        } else {
                            receiverMpl.send(2, null);
                        }
                    }
                }
                break;
            }
            // Returns the members of one group, or code 2 when none are stored for it.
            case 52: {
                if (null != intent) {
                    String groupId = intent.getStringExtra("request_param");
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        ArrayList<UserInfo> memberList = GroupMemberManager.getInstance().queryMembers(groupId);
                        if (null != memberList && !memberList.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("result_data", memberList);
                            receiver.send(1, bundle);
                        } else {
                            receiver.send(2, null);
                        }
                    }
                }
                break;
            }
            // Deletes one account by id; no reply is sent.
            case 53: {
                if (null != intent) {
                    String userId = intent.getStringExtra("request_param");
                    AccountDataManager.getInstance().deleteUser(userId);
                }
                break;
            }
            // Removes the stored notice of one group; no reply is sent.
            case 54: {
                if (null != intent) {
                    String gid = intent.getStringExtra("request_param");
                    GroupNoticeManager.getInstance().removeNotice(gid);
                }
                break;
            }
            // Returns up to 50 conversations of type 4 starting at offset 0, with the third
            // argument false where types 1 and 6 pass true.
            case 55: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        ArrayList<UserInfo> userInfos = ConversationManager.getInstance().queryConversations(null, 4, false, 50, 0);
                        if (!userInfos.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("result_data", userInfos);
                            receiver.send(1, bundle);
                        } else {
                            receiver.send(2, null);
                        }
                    }
                }
                break;
            }
            // Updates one account from the parcel with no reply; the value is handed to the
            // manager even when the extra is absent.
            case 56: {
                if (null != intent) {
                    UserInfo requestUserInfo = intent.getParcelableExtra("request_param");
                    AccountDataManager.getInstance().updateUser(requestUserInfo);
                }
                break;
            }
            // Searches accounts by the key in request_param and returns them as one formatted
            // string, the same way type 51 does; no match gives code 2.
            case 57: {
                if (null != intent) {
                    ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                    if (null != receiver) {
                        String userId = intent.getStringExtra("request_param");
                        ArrayList<UserInfo> accountList = AccountDataManager.getInstance().queryUsersByKey(userId);
                        if (!accountList.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("result_data", DataExchangeUtil.formatUsers(accountList));
                            receiver.send(1, bundle);
                        } else {
                            receiver.send(2, null);
                        }
                    }
                }
                break;
            }
            // Sets the notice state of one user in one group; a missing state arrives as 0.
            case 64: {
                if (null != intent) {
                    String gid = intent.getStringExtra("request_gid");
                    String userId = intent.getStringExtra("request_userid");
                    int state = intent.getIntExtra("request_param", 0);
                    GroupNoticeManager.getInstance().updateNoticeState(gid, userId, state);
                }
                break;
            }
            // Only users whose userType is 4 update group info; any other parcel is ignored.
            case 65: {
                UserInfo requestUserInfo = intent.getParcelableExtra("request_param");
                if (null != requestUserInfo && requestUserInfo.userType == 4) {
                    GroupMsgManager.getInstance().updateGroupInfo(requestUserInfo);
                }
                break;
            }
            // Updates a group message from the parcel; the value goes to the manager even when the
            // extra is absent.
            case 66: {
                GroupMsg groupMsg = intent.getParcelableExtra("request_param");
                GroupMsgManager.getInstance().updateGroupMsg(groupMsg);
                break;
            }
            case 67: {
                loadUsersByIds(intent);
                break;
            }
            // Returns one page of letter-store unread info, with size request_page (default 100)
            // from request_offset (default 0), and always replies with code 1.
            case 68: {
                int page = intent.getIntExtra("request_page", 100);
                int offset = intent.getIntExtra("request_offset", 0);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    ArrayList<DataController.UnReadMsgInfo> unReadMsgInfos = MsgContentManager.getInstance().queryUnreadInfos(page, offset);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("result_data", unReadMsgInfos);
                    receiver.send(1, bundle);
                }
                break;
            }
            // Routes a chat-info update by the runtime class of the parcel. The three checks are
            // separate ifs, not else-if, so an object that is an instance of more than one of
            // these classes is applied to each matching store. A LetterChatInfo goes to the group
            // store when gid is set, and to the letter store when gid is empty or null.
            case 69: {
                Parcelable msg = intent.getParcelableExtra("request_param");
                if (null != msg) {
                    if (msg instanceof GroupMsg) {
                        GroupMsgManager.getInstance().updateChatInfo(msg);
                    }
                    if (msg instanceof LetterMsg) {
                        MsgContentManager.getInstance().updateChatInfo(msg);
                    }
                    if (msg instanceof LetterChatInfo) {
                        LetterChatInfo chatInfo = (LetterChatInfo) msg;
                        if (TextUtils.isEmpty(chatInfo.gid)) {
                            MsgContentManager.getInstance().updateChatInfo(msg);
                        } else {
                            GroupMsgManager.getInstance().updateChatInfo(msg);
                        }
                    }
                }
                break;
            }
            // Marks system messages read using a String array of ids. Only request_database 2 is
            // handled; any other store, or a missing array, gives code 2.
            case 70: {
                int requestDest = intent.getIntExtra("request_database", 1);
                String[] userId = intent.getStringArrayExtra("request_param");
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                boolean isOk = false;
                if (null != userId && requestDest == 2) {
                    isOk = SysMsgManager.getInstance().markReadByIds(userId);
                }
                if (null != receiver) {
                    int rescode = isOk ? 1 : 2;
                    receiver.send(rescode, null);
                }
                break;
            }
            // A request_param of -1 is the default for an absent extra, and in that case nothing
            // is deleted; any other time is passed to deleteBefore.
            case 71: {
                long requestDeleteTime = intent.getLongExtra("request_param", -1L);
                if (requestDeleteTime != -1L) {
                    SysMsgManager.getInstance().deleteBefore(requestDeleteTime);
                }
                break;
            }
            // Loads one page of instant messages for the user in request_param, positioned by
            // request_msg_time and request_msg_id rather than by page number. request_page_num is
            // used only to fill the page field of the reply, after being clamped to at least 1.
            case 72: {
                String requestFromUser = intent.getStringExtra("request_param");
                int requestPage = intent.getIntExtra("request_page", 100);
                int requestPageNum = intent.getIntExtra("request_page_num", 1);
                long requestTime = intent.getLongExtra("request_msg_time", -1L);
                String requestId = intent.getStringExtra("request_msg_id");
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    if (requestPageNum <= 0) {
                        requestPageNum = 1;
                    }
                    ArrayList<IMMsg> imMsgs = IMMsgManager.getInstance().queryMessages(requestFromUser, requestPage, requestTime, requestId);
                    if (null == imMsgs) {
                        receiver.send(2, null);
                        break;
                    }
                    XListData<IMMsg> imMsgXListData = new XListData<>();
                    imMsgXListData.setDataList(imMsgs);
                    imMsgXListData.page = requestPageNum;
                    imMsgXListData.pageSize = requestPage;
                    // hasnext is 1 when the page came back full, for example 100 of 100, and 0 for
                    // a short page such as 37 of 100. A full final page therefore still reports 1,
                    // and the next read comes back short or empty.
                    imMsgXListData.hasnext = imMsgs.size() >= requestPage ? 1 : 0;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result_data", imMsgXListData);
                    receiver.send(1, bundle);
                }
                break;
            }
            // Sets the coc state of one instant message. The state (request_param), user id and
            // message id are all required; any missing one, or a failed update, gives code 2.
            case 73: {
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                int coc = intent.getIntExtra("request_param", -1);
                String userId = intent.getStringExtra("request_userid");
                String msgId = intent.getStringExtra("request_msg_id");
                if (null != receiver) {
                    if (coc != -1 && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(msgId)) {
                        boolean cocResult = IMMsgManager.getInstance().updateCocState(userId, msgId, coc);
                        if (cocResult) {
                            receiver.send(1, null);
                        } else {
                            receiver.send(2, null);
                        }
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Sets the read state of one instant message. As in type 73, a state of -1, an empty
            // user id or an empty message id gives code 2.
            case 80: {
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                int readState = intent.getIntExtra("request_param", -1);
                String userId = intent.getStringExtra("request_userid");
                String msgId = intent.getStringExtra("request_msg_id");
                if (null != receiver) {
                    if (readState != -1 && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(msgId)) {
                        if (IMMsgManager.getInstance().updateReadState(userId, msgId, readState)) {
                            receiver.send(1, null);
                        } else {
                            receiver.send(2, null);
                        }
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Passes a chat's read time to markReadBefore; a missing time (-1) or an empty user id
            // gives code 2.
            case 81: {
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                long readTime = intent.getLongExtra("request_param", -1L);
                String userId = intent.getStringExtra("request_userid");
                if (null != receiver) {
                    if (readTime != -1L && !TextUtils.isEmpty(userId)) {
                        if (IMMsgManager.getInstance().markReadBefore(userId, readTime)) {
                            receiver.send(1, null);
                        } else {
                            receiver.send(2, null);
                        }
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Returns one page of instant-message sessions. Pages are numbered from 1, so an index
            // of 0 or below is treated as 1, which keeps the offset from going negative. For
            // example, page 3 with a size of 20 reads from offset 40.
            case 82: {
                int pageSize = intent.getIntExtra("request_page", 100);
                int pageIndex = intent.getIntExtra("request_page_num", 1);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    if (pageIndex <= 0) {
                        pageIndex = 1;
                    }
                    ArrayList<IMSession> imSessions = IMSessionMsgManager.getInstance().querySessions(pageSize, (pageIndex - 1) * pageSize);
                    if (null == imSessions) {
                        receiver.send(2, null);
                        break;
                    }
                    XListData<IMSession> imSessionXListData = new XListData<>();
                    imSessionXListData.setDataList(imSessions);
                    imSessionXListData.page = pageIndex;
                    imSessionXListData.pageSize = pageSize;
                    // As in type 72, a full page reports hasnext 1 and a short page reports 0.
                    imSessionXListData.hasnext = imSessions.size() >= pageSize ? 1 : 0;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result_data", imSessionXListData);
                    receiver.send(1, bundle);
                }
                break;
            }
            // updateSessionState runs before the state check, so a missing state of -1 is still
            // passed to the manager and is then reported as code 2 whatever the manager returned.
            case 83: {
                String userId = intent.getStringExtra("request_userid");
                int state = intent.getIntExtra("request_param", -1);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    if (IMSessionMsgManager.getInstance().updateSessionState(userId, state) && state != -1) {
                        receiver.send(1, null);
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Inserts or updates one instant-message user: a lookup by userId chooses insert when
            // nothing is stored and update otherwise. A null parcel or an empty userId gives code
            // 2.
            case 84: {
                UserInfo userInfo = intent.getParcelableExtra("request_param");
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                if (null != receiver) {
                    if (null == userInfo || TextUtils.isEmpty(userInfo.userId)) {
                        receiver.send(2, null);
                    } else {
                        UserInfo savedUserInfo = IMUserManager.getInstance().queryUser(userInfo.userId);
                        if (null == savedUserInfo) {
                            if (IMUserManager.getInstance().insertUser(userInfo)) {
                                receiver.send(1, null);
                            } else {
                                receiver.send(2, null);
                            }
                        } else {
                            if (IMUserManager.getInstance().updateUser(userInfo)) {
                                receiver.send(1, null);
                            } else {
                                receiver.send(2, null);
                            }
                        }
                    }
                }
                break;
            }
            // Saves an outgoing instant message. The PureMsg wrapper is built before the save so
            // the session callback has an object to fill, and on success that wrapper, not the raw
            // message, is returned under request_param. The flags passed to saveMessage are false,
            // true here and true, false for incoming messages in type 2.
            case 85: {
                LogHelper.d("cmim_java", "发送消息 准备入库");
                IMMsg message = intent.getParcelableExtra("request_param");
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                final DataController.PureMsg pureMsg = new DataController.PureMsg(message);
                if (null != receiver) {
                    boolean isSuccess = false;
                    if (null != message) {
                        isSuccess = IMMsgManager.getInstance().saveMessage(message, false, true, new IMSessionMsgManager.IMSessionCallback() {
                            @Override
                            public void onSessionChanged(IMSession session) {
                                pureMsg.imSession = session;
                            }
                        });
                    }
                    if (isSuccess) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("request_param", pureMsg);
                        receiver.send(1, bundle);
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Replaces one stored instant message identified by user id and message id; the
            // message, user id and message id are all required.
            case 86: {
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                IMMsg message = intent.getParcelableExtra("request_param");
                String userId = intent.getStringExtra("request_userid");
                String msgId = intent.getStringExtra("request_msg_id");
                if (null != receiver) {
                    if (null != message && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(msgId)) {
                        boolean updResult = IMMsgManager.getInstance().updateMessage(userId, msgId, message);
                        if (updResult) {
                            receiver.send(1, null);
                        } else {
                            receiver.send(2, null);
                        }
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            // Returns one instant-message user by id, or code 2 for an empty id or when no user is
            // stored.
            case 87: {
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                String userId = intent.getStringExtra("request_param");
                if (null != receiver) {
                    if (TextUtils.isEmpty(userId)) {
                        receiver.send(2, null);
                    } else {
                        UserInfo userInfo = IMUserManager.getInstance().queryUser(userId);
                        if (null != userInfo) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("result_data", userInfo);
                            receiver.send(1, bundle);
                        } else {
                            receiver.send(2, null);
                        }
                    }
                }
                break;
            }
            // Passes the revision flag to updateAllSessions and always replies with code 1,
            // because the call returns no result to check.
            case 88: {
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                boolean revision = intent.getBooleanExtra("request_param", false);
                IMSessionMsgManager.getInstance().updateAllSessions(revision);
                if (null != receiver) {
                    receiver.send(1, null);
                }
                break;
            }
            // Changes a session's state for one user, with request_param passed as the count. The
            // one-element array lets the anonymous callback hand back the changed session, since a
            // captured local cannot be reassigned. If the callback does not run, the bundle
            // carries null; a count of -1 gives code 2 even after the change call has run.
            case 89: {
                String userId = intent.getStringExtra("request_userid");
                int requestCount = intent.getIntExtra("request_param", -1);
                ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
                final DataController.PureMsg[] pureMsgs = new DataController.PureMsg[1];
                if (null != receiver) {
                    boolean isSuccess = IMSessionMsgManager.getInstance().changeSessionState(userId, requestCount, new IMSessionMsgManager.IMSessionCallback() {
                        @Override
                        public void onSessionChanged(IMSession session) {
                            pureMsgs[0] = new DataController.PureMsg(session);
                        }
                    });
                    if (isSuccess && requestCount != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("request_param", pureMsgs[0]);
                        receiver.send(1, bundle);
                    } else {
                        receiver.send(2, null);
                    }
                }
                break;
            }
            default:
                break;

        }
    }

    /**
     * Counts messages for one store (request_param 1, 2, 4 or 7), or for a combined set when it is
     * none of these, and replies once with code 1. The reply echoes the requested store and
     * request_follow beside the count, so a receiver shared by several requests can tell them
     * apart. request_follow is passed only to the letter store's countUnread.
     */
    private static void countMessages(Intent intent) {
        int totalAllUnreadCount = 0;
        int followDir = intent.getIntExtra("request_follow", 0);
        int requestDest = intent.getIntExtra("request_param", 0);
        ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
        if (null != receiver) {
            if (requestDest == 1) {
                totalAllUnreadCount = MsgContentManager.getInstance().countUnread(followDir);

            } else if (requestDest == 2) {
                MessageRecord message;
                int currPage = 0;
                // Pages through system messages 100 at a time until a page comes back empty. The
                // offset steps by 100, so reads start at 0, 100, 200 and so on. Each page adds its
                // size to the total.
                do {
                    message = SysMsgManager.getInstance().queryRecord(null, 2, 100, currPage);
                    if (null != message.msgList && !message.msgList.isEmpty()) {
                        currPage += 100;
                        totalAllUnreadCount += message.msgList.size();
                    }
                    // 分页累计系统消息条数
                } while (null != message.msgList && !message.msgList.isEmpty());
            } else if (requestDest == 4) {
                totalAllUnreadCount = GroupMsgManager.getInstance().countUnread();
            } else if (requestDest == 7) {
                totalAllUnreadCount = GroupNoticeManager.getInstance().countUnread();
            } else {
                // The fallback adds the paged system-message count to the letter and group unread
                // counts; the group-notice count used for store 7 is not part of this sum.
                MessageRecord message;
                int currPage = 0;
                totalAllUnreadCount = 0;
                do {
                    message = SysMsgManager.getInstance().queryRecord(null, 2, 100, currPage);
                    // Here the offset advances before the emptiness check, unlike the store 2
                    // loop, but both loops end on the first empty page and so reach the same
                    // total. For example, 250 records are read as pages of 100, 100 and 50,
                    // followed by one empty page.
                    currPage += 100;
                    if (null != message.msgList && !message.msgList.isEmpty()) {
                        totalAllUnreadCount += message.msgList.size();
                    }
                    // 分页累计系统消息条数
                } while (null != message.msgList && !message.msgList.isEmpty());
                totalAllUnreadCount += MsgContentManager.getInstance().countUnread(followDir);
                totalAllUnreadCount += GroupMsgManager.getInstance().countUnread();
            }
            Bundle bundle = new Bundle();
            bundle.putInt("request_param", requestDest);
            bundle.putInt("request_follow", followDir);
            bundle.putInt("result_data", totalAllUnreadCount);
            receiver.send(1, bundle);
        }
    }

    /**
     * Streams conversation pages of type request_follow (default -1) to the receiver, sending one
     * code 1 reply per page read, so the receiver must expect several replies for a single
     * request. The last page, which may be empty, is sent as well. A code 2 follows only when
     * every page read was empty, so an empty store yields an empty code 1 reply followed by code
     * 2.
     */
    private static void loadConversationPages(Intent intent) {
        ResultReceiver receiverMpl = intent.getParcelableExtra("result_call_back");
        int requestDest = intent.getIntExtra("request_follow", -1);
        int requestPage = intent.getIntExtra("request_page", 100);
        int requestOffset = intent.getIntExtra("request_offset", 0);
        int requestPageNum = intent.getIntExtra("request_page_num", 1);
        if (null != receiverMpl) {
            ArrayList<UserInfo> unReadConv;
            // currPage is the running offset: it starts at request_offset and grows by one page
            // size after each read.
            int currPage = requestOffset;
            int offsetIndex = 0;
            boolean isPageReadBetter = false;
            // Stops at the first empty page or after requestPageNum pages. For example, page size
            // 100, offset 0 and page count 3 read offsets 0, 100 and 200.
            do {
                unReadConv = ConversationManager.getInstance().queryConversations(null, requestDest, true, requestPage, currPage);
                currPage += requestPage;
                offsetIndex++;
                // Once any page has data this flag stays true, and the closing code 2 is
                // suppressed.
                isPageReadBetter |= unReadConv.isEmpty() ? false : true;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("result_data", unReadConv);
                receiverMpl.send(1, bundle);
            } while (!unReadConv.isEmpty() && offsetIndex < requestPageNum);
            if (!isPageReadBetter) {
                receiverMpl.send(2, null);
            }
        }
    }

    /**
     * Saves a batch of messages from PureMsg parcels: first all messages, then conversations, then
     * accounts built from the users attached to them. Both lists are filled in the same loop, so
     * entry i of each comes from the same PureMsg, and a null userInfo or baseMessage is kept as a
     * null entry. A null or empty batch returns before any write.
     */
    private static void saveMessage(Intent intent) {
        if (null == intent) {
            return;
        }
        ArrayList<DataController.PureMsg> requestMsgs = intent.getParcelableArrayListExtra("request_param");
        if (null == requestMsgs || requestMsgs.isEmpty()) {
            return;
        }
        final List<UserInfo> userList = new ArrayList<>(requestMsgs.size());
        final List<BaseMessage> msgList = new ArrayList<>(requestMsgs.size());
        for (DataController.PureMsg msg : requestMsgs) {
            msgList.add(msg.baseMessage);
            userList.add(msg.userInfo);
        }
        // 存储消息
        MsgContentManager.getInstance().saveMessages(msgList);

        // 存储会话
        ConversationManager.getInstance().saveConversations(userList);

        // 存储用户信息
        AccountDataManager.getInstance().saveUsers(userList);
    }

    /**
     * Streams every stored letter message for one user in pages of 100, sending each page with
     * code 1, including the empty page that ends the loop. A final code 2 is sent only when no
     * page had data. Nothing is sent when the user id is empty or there is no receiver.
     */
    private static void loadMessageRecords(Intent intent) {
        final String userId = intent.getStringExtra("request_param");
        final ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
        if (TextUtils.isEmpty(userId) || null == receiver) {
            return;
        }
        int currentPage = 0;
        boolean isOK = false;
        MessageRecord record;
        do {
            record = MsgContentManager.getInstance().queryRecord(userId, -1, 100, currentPage);
            currentPage += 100;
            // A null list counts as no data and also ends the loop.
            isOK |= record.msgList == null || record.msgList.isEmpty() ? false : true;
            final Bundle bundle = new Bundle();
            bundle.putParcelable("result_data", record);
            receiver.send(1, bundle);
        } while (null != record.msgList && !record.msgList.isEmpty());
        if (!isOK) {
            receiver.send(2, null);
        }

    }

    /**
     * Streams up to request_page_num pages of size request_page, starting at request_offset, for
     * store 1, 2, 4 or 7; for example, a size of 100, offset 0 and a count of 2 read offsets 0 and
     * 100. Stores 1 and 4 read only the first id, store 2 passes the whole array, and store 7
     * ignores the ids. It returns silently when the id array is missing or empty or there is no
     * receiver.
     */
    private static void loadMessagePages(Intent intent) {
        int requestDest = intent.getIntExtra("request_database", 1);
        String[] userIds = intent.getStringArrayExtra("request_param");
        int requestPage = intent.getIntExtra("request_page", 100);
        int currPage = intent.getIntExtra("request_offset", 0);
        int requestPageNum = intent.getIntExtra("request_page_num", 1);
        ResultReceiver receiver = intent.getParcelableExtra("result_call_back");
        if (null == userIds || userIds.length <= 0 || null == receiver) {
            return;
        }
        MessageRecord message = null;
        int pageIndex = 0;
        boolean isPageReadBetter = false;
        do {
            if (requestDest == 1) {
                if (!TextUtils.isEmpty(userIds[0])) {
                    message = MsgContentManager.getInstance().queryRecord(userIds[0], -1, requestPage, currPage);
                }
            } else if (requestDest == 2) {
                message = SysMsgManager.getInstance().queryRecord(userIds, -1, requestPage, currPage);
            } else if (requestDest == 4) {
                if (!TextUtils.isEmpty(userIds[0])) {
                    message = GroupMsgManager.getInstance().queryRecord(userIds[0], -1, requestPage, currPage);
                }
            } else if (requestDest == 7) {
                message = GroupNoticeManager.getInstance().queryRecord(requestPage, currPage);
            }
            currPage += requestPage;
            pageIndex++;
            // Unlike loadMessageRecords, a non-null but empty list counts as a successful read and
            // is sent with code 1. Only a null record or null list on the first pass leads to code
            // 2, for example with an unsupported store or an empty first id for stores 1 and 4.
            isPageReadBetter |= (null != message && null != message.msgList) ? true : false;
            if (isPageReadBetter) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("result_data", message);
                receiver.send(1, bundle);
            }
        } while (null != message && null != message.msgList && !message.msgList.isEmpty() && pageIndex < requestPageNum);
        if (!isPageReadBetter) {
            receiver.send(2, null);
        }
    }

    /**
     * Hands the JSON text in request_param to the system store's syncMessages and returns the
     * messages it produced. Each returned message is then removed from the system store by its
     * online time and text before the reply. The reply is code 1 when the list is non-empty and
     * code 2 otherwise, and the bundle holds the list in both cases.
     */
    private static void syncSysMessages(Intent intent) {
        if (null == intent) {
            return;
        }
        ResultReceiver receiverSync = intent.getParcelableExtra("result_call_back");
        if (null == receiverSync)
            return;
        String jsonObj = intent.getStringExtra("request_param");
        int retCode;

        Bundle bundle = new Bundle();
        ArrayList <BaseMessage> baseMessages = SysMsgManager.getInstance().syncMessages(jsonObj);
        bundle.putParcelableArrayList("result_data", baseMessages);
        if (baseMessages.size() > 0) {
            for (BaseMessage msg : baseMessages) {
                SysMsgManager.getInstance().removeMessage(msg.msgOnlineTime, msg.msgText);
            }
            retCode = 1;
        } else {
            retCode = 2;
        }
        receiverSync.send(retCode, bundle);
    }

    /**
     * Fetches accounts for a list of ids with one map query, then walks the request list so the
     * results follow the caller's order. Ids with no stored account are skipped, and a repeated id
     * yields a repeated entry. The receiver always gets code 1, with an empty list when nothing
     * matched or the map is null.
     */
    private static void loadUsersByIds(Intent intent) {
        ArrayList<String> idLists = intent.getStringArrayListExtra("request_param");
        ResultReceiver receiverMpl = intent.getParcelableExtra("result_call_back");
        HashMap<String, UserInfo> userInfos = AccountDataManager.getInstance().queryUserMap(idLists);
        ArrayList<UserInfo> rets = new ArrayList<>();
        if (null != userInfos) {
            for (String userId : idLists) {
                UserInfo userInfo = userInfos.get(userId);
                if (null != userInfo) {
                    rets.add(userInfo);
                }
            }
        }

        if (null != receiverMpl) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("result_data", rets);
            receiverMpl.send(1, bundle);
        }
    }
}
