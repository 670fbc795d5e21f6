/*
 * Serializable summary of a game's winners: the top winner list, the total winner count and
 * whether the user joined.
 */
package com.cmcm.game.trivia.data;

import java.io.Serializable;
import java.util.List;

public class TriviaLiveWinersBeam implements Serializable {
    private int allIn;
    public boolean hasJoin;

    /**
     * Starts with no list, zero counts and hasJoin false.
     */
    public TriviaLiveWinersBeam() {
        this.list = null;
        this.totalWinners = 0;
        this.allIn = 0;
        this.hasJoin = false;
    }

    public List<TriviaTopWinnersBo> list;
    public int totalWinners;
}
