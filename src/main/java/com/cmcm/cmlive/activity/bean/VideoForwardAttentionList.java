package com.cmcm.cmlive.activity.bean;

import java.util.ArrayList;
import java.util.List;

public class VideoForwardAttentionList {
    public static class AttentionBean {
        public String avatarUrl;
        public int level;
        public String nickname;
        public String remark;
        public int status;
        /**
         * score is kept as text and defaults to "0" when it is never set.
         */
        public String score = "0";
        public String userId;
        public String isVerified;
        /** Where the row came from: 1 search, 2 recent chats. */
        public int fromType;
    }

    public int total = 0;
    public int hasNext;
    /** Marks where the next page starts; 0 when there is none. */
    public int cursor;
    public List<AttentionBean> attentions = new ArrayList<>();
}
