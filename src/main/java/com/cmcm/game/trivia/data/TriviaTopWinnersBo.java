/*
 * Serializable record of one top winner, holding face, money, nickname and uid as strings.
 */
package com.cmcm.game.trivia.data;

import java.io.Serializable;

public class TriviaTopWinnersBo implements Serializable {
    public String face;
    public String money;
    public String nickname;
    public String uid;
}
