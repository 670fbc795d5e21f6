/*
 * Holds a ranking snapshot (total rank and update time) with its ordered list of ranked users,
 * whose names are read by position.
 */
package com.cmcm.user.BO;

import java.util.ArrayList;
import java.util.List;

public class BodyDanceRankTopBO {

    public int totalRank;

    public long updateTime;

    public List<RankItem> rankItems = new ArrayList<>();

    /**
     * Inner and not static, so each item can only be built through an enclosing BodyDanceRankTopBO
     * instance.
     */
    public final class RankItem {

        public String userId;

        public String nickName;

        public RankItem(String userId, String nickName) {
            this.userId = userId;
            this.nickName = nickName;
        }

    }

    public final String getItemName(int index) {
        // An index that is negative or past the end gives an empty name instead of throwing.
        if (index < 0 || index >= rankItems.size()) {
            return "";
        } else {
            return rankItems.get(index).nickName;
        }
    }

}
