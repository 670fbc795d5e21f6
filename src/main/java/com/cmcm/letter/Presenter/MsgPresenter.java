/*
 * Keeps the message centre's lists in one shared instance that every screen reads: followed,
 * stranger, system and greeting conversations as MsgData, plus group notices in a list, a map
 * keyed by buildNoticeKey, and the users those notices name. Each load asks DataController for
 * rows and fills the matching list inside its callback. It then sorts the list and posts a
 * listener call to MainThreadHandler. Screens register by setting the volatile listener fields;
 * each posted Runnable reads the field when it runs, so a listener cleared before then is skipped.
 * Chat and removal updates change entries in place and notify the same way.
 */
package com.cmcm.letter.Presenter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.Presenter.util.BeanUtil;
import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.MessageRecord;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.notification.AdminManageMsgContent;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.letter.message.rong.notification.CreateGroupMsgContent;
import com.cmcm.letter.message.rong.notification.DismissGroupMsgContent;
import com.cmcm.letter.message.rong.notification.GroupCardMsgContent;
import com.cmcm.letter.message.rong.notification.GroupInfoMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupResultMsgContent;
import com.cmcm.letter.message.rong.notification.LeaveGroupMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupResultMsgContent;
import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.letter.view.BO.MsgData;
import com.cmcm.letter.view.chat.LetterChatInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The message centre's lists, shared by its screens: followed conversations, strangers, official
 * (system) senders, new-follower greetings, and the group notices with the users they name. Pages
 * are read from the message store through DataController; screens hear of changes through their
 * listeners, on the main thread.
 */
public class MsgPresenter {

    /** The stranger (or system) list changed. */
    public interface OnUnFolRefreshListener {
        void onRefresh();

        void onItemRemoved(int position);

        void onLoadMore();

        void onEmpty();
    }

    public interface OnGroupNoticeListener {
        void onGroupNoticeChanged();
    }

    public interface OnGreetRefreshListener {
        void onGreetRefresh();

        void onGreetLoaded();
    }

    /**
     * Rows per page for strangers, greetings and notices; a page shorter than this marks the
     * stranger list complete.
     */
    private static final int PAGE_SIZE = 20;
    /** Conversation kinds of DataController.queryFollowList. */
    private static final int LIST_STRANGERS = 0;
    private static final int LIST_ALL = -1;
    private static final int LIST_GREETS = 8;
    /**
     * Value of UserInfo.userType that picks out official senders when loadSysMessages filters the
     * full conversation list.
     */
    private static final int TYPE_SYSTEM = 2;
    /**
     * Kind passed with a group id to MsgData.getMsg to find a group's entry in followedData.
     */
    private static final int TYPE_GROUP = 4;
    /**
     * Same table number that GroupNoticeManager passes to DataDef.getTableName, so notice reads
     * and the unread reset address the notice table.
     */
    private static final int TABLE_GROUP_NOTICE = 7;

    private static volatile MsgPresenter instance;

    public final MsgData followedData = new MsgData();
    public final MsgData strangerData = new MsgData();
    public final MsgData systemData = new MsgData();
    public final MsgData greetData = new MsgData();

    /**
     * Guarded by synchronizing on itself; loadUnFolUserPage and sortNotifications both lock it
     * before touching the list or notificationMap.
     */
    public final ArrayList<BaseNotificationMsgContent> notificationList = new ArrayList<BaseNotificationMsgContent>();
    public final HashMap<String, BaseNotificationMsgContent> notificationMap = new HashMap<String, BaseNotificationMsgContent>();
    /**
     * Filled from every notice read, including duplicates. It is never cleared when loading
     * restarts at offset 0, so users from earlier loads remain.
     */
    public final HashMap<String, UserInfo> involvedUserMap = new HashMap<String, UserInfo>();

    /** True once the last page of strangers has been read. */
    public volatile boolean unFolLoaded = false;
    /**
     * Running count of stranger rows read since the last load at offset 0; screens can pass it as
     * the next offset.
     */
    public volatile int unFolAddedCount = 0;
    /**
     * Offset where the next greeting page starts; loadMomentMessages continues from it.
     */
    public volatile int greetAddedCount = 0;

    public volatile OnUnFolRefreshListener unFolRefreshListener;
    public volatile OnGroupNoticeListener groupNoticeListener;
    public volatile OnGreetRefreshListener greetRefreshListener;

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second null check under the lock stops two threads from each creating one.
     */
    public static MsgPresenter getInstance() {
        if (instance == null) {
            synchronized (MsgPresenter.class) {
                if (instance == null) {
                    instance = new MsgPresenter();
                }
            }
        }
        return instance;
    }

    /** Key of a group notice: group, user and notice type, e.g. "12_34_3". */
    public static String buildNoticeKey(String gid, String uid, int type) {
        return gid + "_" + uid + "_" + type;
    }

    /**
     * Copies the stored red-dot count into unreadCount, so the list shows the same unread number
     * as the store.
     */
    private static MsgBO toMsgBO(UserInfo info) {
        MsgBO bo = new MsgBO(info, 0);
        bo.unreadCount = info.redDot;
        return bo;
    }

    /**
     * A removed value of 0 or more means one row left at that position, and takes precedence over
     * more. Otherwise more picks load-more and false picks a full refresh. Example: (3, false)
     * calls onItemRemoved(3), while (-1, true) calls onLoadMore. onEmpty follows whichever was
     * called once both strangerData and systemData are empty.
     */
    private void notifyUnFol(final int removed, final boolean more) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                OnUnFolRefreshListener l = unFolRefreshListener;
                if (l == null) {
                    return;
                }
                if (removed >= 0) {
                    l.onItemRemoved(removed);
                } else if (more) {
                    l.onLoadMore();
                } else {
                    l.onRefresh();
                }
                if (strangerData.size() == 0 && systemData.size() == 0) {
                    l.onEmpty();
                }
            }
        });
    }

    /**
     * Reads the page of stranger conversations that starts at offset (0 starts over, and reads the system
     * conversations again too: the system list, SysMsgActivity, opens with this call).
     */
    public final void loadUnFolPage(final int offset) {
        if (offset == 0) {
            loadSysMessages();
        }
        // strangerData is cleared only inside the callback, so the old rows stay visible until the
        // new page arrives.
        DataController.getInstance().queryFollowList(LIST_STRANGERS, PAGE_SIZE, offset, new DataController.DataControllCb() {
            @Override
            public void onPagedUsers(int table, List<UserInfo> users) {
                if (offset == 0) {
                    strangerData.clearMsgs();
                    unFolAddedCount = 0;
                }
                int n = users == null ? 0 : users.size();
                if (users != null) {
                    for (UserInfo info : users) {
                        strangerData.addMsg(toMsgBO(info));
                    }
                }
                unFolAddedCount += n;
                // Example: a first page of 20 rows gives count 20 and not loaded; a next page of 5
                // gives count 25 and loaded.
                unFolLoaded = n < PAGE_SIZE;
                strangerData.sortMsgs();
                // offset > 0 reports load-more so the screen appends; offset 0 reports a full
                // refresh.
                notifyUnFol(-1, offset > 0);
            }
        });
    }

    /** Reads the conversations of the official (system) senders into systemData. */
    public static void loadSysMessages() {
        final MsgPresenter presenter = getInstance();
        // Reads the full conversation list with paging arguments of -1 and keeps only the official
        // senders; systemData is replaced rather than appended to.
        DataController.getInstance().queryFollowList(LIST_ALL, -1, -1, new DataController.DataControllCb() {
            @Override
            public void onPagedUsers(int table, List<UserInfo> users) {
                presenter.systemData.clearMsgs();
                if (users != null) {
                    for (UserInfo info : users) {
                        if (info.userType == TYPE_SYSTEM) {
                            presenter.systemData.addMsg(toMsgBO(info));
                        }
                    }
                }
                presenter.systemData.sortMsgs();
                presenter.notifyUnFol(-1, false);
            }
        });
    }

    /**
     * Re-sorts both lists without reading the store, after their entries were changed in place,
     * then posts a full refresh.
     */
    public final void refreshStrangerData() {
        strangerData.sortMsgs();
        systemData.sortMsgs();
        notifyUnFol(-1, false);
    }

    public final void refreshUnFolUi() {
        notifyUnFol(-1, false);
    }

    /** Puts the last message of a chat just left on its entry in the given list. */
    private static boolean applyChatInfo(MsgData data, LetterChatInfo info) {
        if (info == null) {
            return false;
        }
        // Iterates over a copy of msgList. Only the first entry whose userId equals the chat's
        // sender, receiver or group id is changed, and the method returns right after
        // data.sortMsgs reorders the list.
        for (MsgBO bo : new ArrayList<MsgBO>(data.msgList)) {
            String id = bo.userInfo.userId;
            if (id != null && (id.equals(info.sid) || id.equals(info.rid) || id.equals(info.gid))) {
                bo.setLastMsg(info.content);
                bo.setLastMsgType(info.type);
                // Prefers the server time when positive and falls back to the local time, e.g.
                // severTime 0 with localTime 5000 stores 5000.
                bo.setLastMsgTime(info.severTime > 0 ? info.severTime : info.localTime);
                bo.unreadCount = 0;
                data.sortMsgs();
                return true;
            }
        }
        return false;
    }

    public final void updateChatInfoStranger(LetterChatInfo info) {
        if (applyChatInfo(strangerData, info)) {
            notifyUnFol(-1, false);
        }
    }

    public final void updateLetterMsg(LetterChatInfo info) {
        // Uses the non-short-circuit | so that both lists are updated even when the system list
        // already matched.
        if (applyChatInfo(systemData, info) | applyChatInfo(followedData, info)) {
            notifyUnFol(-1, false);
        }
    }

    /** Deletes the stranger conversation at position, from the list and from the store. */
    public final void removeStrangerMsg(int position) {
        if (position < 0 || position >= strangerData.size()) {
            return;
        }
        MsgBO bo = strangerData.getMsgAt(position);
        // Removes the entry from memory before deleting from the store, then notifies
        // onItemRemoved with the same position so the screen can animate that row.
        strangerData.removeMsgAt(position);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(bo.userInfo.userId);
        DataController.getInstance().deleteConversations(ids);
        DataController.getInstance().deleteMessages(ids, true, null);
        notifyUnFol(position, false);
    }

    /** Drops a group's conversation from the followed list (after leaving it). */
    public final void removeGroupMsg(String gid) {
        // Neither this method nor clearGroupUnread notifies a listener; the caller must refresh
        // the screen itself.
        MsgBO bo = followedData.getMsg(TYPE_GROUP, gid);
        if (bo != null) {
            followedData.removeMsg(bo);
        }
    }

    public final void clearGroupUnread(String gid) {
        MsgBO bo = followedData.getMsg(TYPE_GROUP, gid);
        if (bo != null) {
            bo.unreadCount = 0;
        }
    }

    /** Reads the conversations that hold a new follower's greeting into greetData. */
    public final void loadMomentMessages() {
        loadGreetPage(greetAddedCount, PAGE_SIZE);
    }

    /** One page of the greetings, pageSize rows from offset, added to greetData. */
    public final void loadGreetPage(final int offset, int pageSize) {
        DataController.getInstance().queryFollowList(LIST_GREETS, pageSize, offset, new DataController.DataControllCb() {
            @Override
            public void onPagedUsers(int table, List<UserInfo> users) {
                if (users != null) {
                    for (UserInfo info : users) {
                        // Replaces an existing entry with the same userType and userId, so reading
                        // a page again updates rows instead of duplicating them.
                        MsgBO old = greetData.getMsg(info.userType, info.userId);
                        if (old != null) {
                            greetData.removeMsg(old);
                        }
                        greetData.addMsg(toMsgBO(info));
                    }
                    // Set to offset plus rows read, not added to. Example: offset 20 with 5 rows
                    // gives 25. A null result leaves the count as it was, but onGreetLoaded is
                    // still posted.
                    greetAddedCount = offset + users.size();
                }
                greetData.sortMsgs();
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnGreetRefreshListener l = greetRefreshListener;
                        if (l != null) {
                            l.onGreetLoaded();
                        }
                    }
                });
            }
        });
    }

    /** The notice object of a stored notice row, by its type. */
    private static BaseNotificationMsgContent toNotice(BaseMessage message) {
        if (message.msgText == null) {
            return null;
        }
        // The stored text is re-encoded as UTF-8 bytes, which each notice class takes as its JSON
        // input. Agreed and refused results share one class per request kind. Unknown types and
        // null text return null, and the caller skips those rows.
        byte[] json = message.msgText.getBytes(Charset.forName("UTF-8"));
        switch (message.type) {
            case BaseNotificationMsgContent.ADMIN_MANAGE:
                return new AdminManageMsgContent(json);
            case BaseNotificationMsgContent.DISMISS_GROUP:
                return new DismissGroupMsgContent(json);
            case BaseNotificationMsgContent.GROUP_INFO:
                return new GroupInfoMsgContent(json);
            case BaseNotificationMsgContent.REQUEST_JOIN_GROUP:
                return new RequestJoinGroupMsgContent(json);
            case BaseNotificationMsgContent.REQUEST_JOIN_GROUP_RESULT_AGREED:
            case BaseNotificationMsgContent.REQUEST_JOIN_GROUP_RESULT_REFUSED:
                return new RequestJoinGroupResultMsgContent(json);
            case BaseNotificationMsgContent.INVITE_JOIN_GROUP:
                return new InviteJoinGroupMsgContent(json);
            case BaseNotificationMsgContent.INVITE_JOIN_GROUP_RESULT_AGREED:
            case BaseNotificationMsgContent.INVITE_JOIN_GROUP_RESULT_REFUSED:
                return new InviteJoinGroupResultMsgContent(json);
            case BaseNotificationMsgContent.LEAVE_GROUP:
                return new LeaveGroupMsgContent(json);
            case BaseNotificationMsgContent.CREATE_GROUP:
                return new CreateGroupMsgContent(json);
            case BaseNotificationMsgContent.GROUP_CARD:
                return new GroupCardMsgContent(json);
            default:
                return null;
        }
    }

    /** Reads the page of group notices that starts at offset (0 starts over). */
    public final void loadUnFolUserPage(final int offset) {
        DataController.getInstance().queryMessageRecords(TABLE_GROUP_NOTICE, new String[]{""}, PAGE_SIZE, offset,
                new DataController.DataControllCb() {
                    @Override
                    public void onMessageRecord(int page, int off, MessageRecord record) {
                        synchronized (notificationList) {
                            // Clearing happens inside the callback under the lock, so a reader
                            // holding the lock never sees a half-cleared list.
                            if (offset == 0) {
                                notificationList.clear();
                                notificationMap.clear();
                            }
                            if (record != null && record.msgList != null) {
                                for (BaseMessage message : record.msgList) {
                                    BaseNotificationMsgContent notice = toNotice(message);
                                    if (notice == null) {
                                        continue;
                                    }
                                    String key = buildNoticeKey(notice.gid, notice.uid, notice.getType());
                                    // Only the first notice read for a group, user and type is
                                    // kept; later ones with the same key are dropped from the
                                    // list.
                                    if (!notificationMap.containsKey(key)) {
                                        notificationMap.put(key, notice);
                                        notificationList.add(notice);
                                    }
                                    UserInfo user = BeanUtil.fromNotificationMsg(notice);
                                    if (user != null && user.userId != null) {
                                        involvedUserMap.put(user.userId, user);
                                    }
                                }
                            }
                        }
                        // Called after the lock is released; sortNotifications takes the lock
                        // again itself.
                        sortNotifications();
                    }
                });
    }

    /** Newest notice first; the listening screen redraws. */
    public final void sortNotifications() {
        synchronized (notificationList) {
            Collections.sort(notificationList, new Comparator<BaseNotificationMsgContent>() {
                @Override
                public int compare(BaseNotificationMsgContent a, BaseNotificationMsgContent b) {
                    // Arguments are swapped to sort newest first; Collections.sort is stable, so
                    // notices with equal times keep their read order.
                    return Long.compare(b.time, a.time);
                }
            });
        }
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGroupNoticeListener l = groupNoticeListener;
                if (l != null) {
                    l.onGroupNoticeChanged();
                }
            }
        });
    }

    /** Marks every group notice read. */
    public final void clearFamUnread() {
        DataController.getInstance().updateConversationType(TABLE_GROUP_NOTICE, null, null);
    }
}
