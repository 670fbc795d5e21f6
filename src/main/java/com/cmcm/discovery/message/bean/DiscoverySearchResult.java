package com.cmcm.discovery.message.bean;

import java.util.List;

/**
 * One page of a discovery search: the users, topics or music found for a keyword (by the search
 * type), and whether more pages follow.
 */
public class DiscoverySearchResult {
    public int hasMore;
    public int total;
    public String keyword;
    public String type;
    public String page;
    public List<SearchUserInfo> users;
    public List<SearchTopicInfo> topics;
    public List<SearchMusicInfo> musics;

    public static class SearchUserInfo {
        public String uid;
        public String uname;
        public String nickname;
        public String sex;
        public String avatarUrl;
        public String verifiedType;
        /** "50001" when the current user follows this user. */
        public String followStatus;
        public String displayId;
        public int fansCount;
        public int videosCount;
    }

    public static class SearchTopicInfo {
        public String id;
        public String title;
        public int postCount;
    }

    public static class SearchMusicInfo {
        public String id;
        public String musicId;
        public String name;
        public String coverUrl;
        public String desc;
        public String duration;
        public String useCount;
        public String originalFlag;
    }
}
