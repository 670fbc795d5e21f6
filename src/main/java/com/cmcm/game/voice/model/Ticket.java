package com.cmcm.game.voice.model;

import com.torrovex.money.util.Gift;

/**
 * A vote ticket of the voice game: a gift that casts num votes for one candidate.
 */
public class Ticket extends Gift {
    public String id;
    public String name;
    public String img;
    /**
     * Passed on as the gift message's animation type.
     */
    public int giftIcon;
    public String giftExtra;
    public String comboId;
    private int num;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getVoteCount() {
        return num;
    }
}
