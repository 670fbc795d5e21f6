/*
 * One conversation-list entry that wraps a UserInfo. Every setter writes straight into that
 * UserInfo, so an object passed to the two-argument constructor is shared with the caller, not
 * copied. compareTo supplies the ordering that MsgData.sortMsgs relies on.
 */
package com.cmcm.letter.view.BO;

import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.util.LetterDispatcher;

public class MsgBO implements Comparable {
    public int priority;
    /**
     * Created up front so the setters work on a default instance; the two-argument constructor
     * replaces it, and passing null there makes every setter throw.
     */
    public UserInfo userInfo = new UserInfo();
    public int index;
    public int unreadCount;

    public MsgBO() {
    }

    public MsgBO(UserInfo userInfo, int index) {
        this.userInfo = userInfo;
        this.index = index;
    }

    public final void setIcon(String icon) {
        this.userInfo.icon = icon;
    }

    public final void setLastMsgTime(long msgTime) {
        this.userInfo.lastMsgTime = msgTime;
    }

    public final void setLastMsgType(int msgType) {
        this.userInfo.lastMsgType = msgType;
    }

    public final void setLastMsg(String msg) {
        this.userInfo.lastMsg = msg;
    }

    public final void setUserNickName(String userNickname) {
        this.userInfo.userNickName = userNickname;
    }

    public final void setUserId(String userId) {
        this.userInfo.userId = userId;
    }

    public final void setFollowStatus(int followStatus) {
        this.userInfo.followStatus = followStatus;
    }

    public final void setUserType(int userType) {
        this.userInfo.userType = userType;
    }

    public final void setLastGiftTime(long time) {
        this.userInfo.lastGiftTime = time;
    }

    public final void setRidSendToSid(int ridSendToSid) {
        this.userInfo.ridSendToSid = ridSendToSid;
    }

    // Higher priority first, then pinned groups, then newest message first.
    @Override
    public int compareTo(Object o) {
        // Uses the raw Comparable type, so comparing against anything that is not a MsgBO throws
        // ClassCastException.
        MsgBO other = (MsgBO) o;

        // A larger priority sorts earlier; for example, SysEntryMsgBO with priority 1 comes before
        // any priority-0 entry whatever its pin state or time.
        if (priority > other.priority) return -1;
        if (priority < other.priority) return 1;

        int topA = 0;
        int topB = 0;

        // 4 is the group chat user type
        if (userInfo.userType == 4) {
            // A group counts as pinned only when getNotify returns exactly 1 for its id. Null, any
            // other value, and every non-group entry all count as unpinned. The result reads
            // dispatcher state, so order can change between sorts if that state changes.
            Integer isTop = LetterDispatcher.getInstance().getNotify(userInfo.userId);
            if (isTop != null && isTop == 1) {
                topA = 1;
            }
        }

        if (other.userInfo.userType == 4) {
            Integer isTopB = LetterDispatcher.getInstance().getNotify(other.userInfo.userId);
            if (isTopB != null && isTopB == 1) {
                topB = 1;
            }
        }

        // When both entries are pinned or both are unpinned, the comparison falls through to
        // message time.
        if (topA != 0 && topB == 0) {
            return -1;
        } else if (topA == 0 && topB != 0) {
            return 1;
        }

        // For example, lastMsgTime 2000 against 1000 returns -1, so the newer entry comes first;
        // ties return 0, and Collections.sort, being stable, keeps their current order.
        if (userInfo.lastMsgTime > other.userInfo.lastMsgTime) return -1;
        if (userInfo.lastMsgTime < other.userInfo.lastMsgTime) return 1;

        return 0;
    }
}
