/*
 * Process-wide singleton that caches member lists by group id. putMembers replaces a group's list.
 * getMembers never returns null: for an unknown id it stores an empty ArrayList and returns it.
 */
package com.cmcm.letter.Presenter;

import com.cmcm.letter.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupMemberManager {

    private static  class InstanceHolder {
        private static final GroupMemberManager instance = new GroupMemberManager();
    }

    public static GroupMemberManager getInstance() {
        return InstanceHolder.instance;
    }
    private GroupMemberManager() {
    }

    public HashMap<String,List<UserInfo>> membersByGroup = new HashMap<String, List<UserInfo>>();

    public final void putMembers(String groupId, List<UserInfo> members) {
        membersByGroup.put(groupId,members);
    }

    /**
     * The returned list is the cached object itself, so adding to it changes the cache.
     */
    public final List<UserInfo> getMembers(String groupId) {
        if (membersByGroup.get(groupId) == null) {
            membersByGroup.put(groupId,new ArrayList<UserInfo>());
        }
        return membersByGroup.get(groupId);
    }
}
