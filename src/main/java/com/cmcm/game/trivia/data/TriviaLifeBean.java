/*
 * Serializable holder for a player's life counts.
 */
package com.cmcm.game.trivia.data;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

public class TriviaLifeBean implements Serializable {
    public int current_life;
    public int game_life;
    private int max_game_life;

    /**
     * A null input gives a null result. Otherwise Gson maps the keys current_life, game_life and
     * max_game_life onto the fields of the same names, and any missing key leaves 0.
     */
    public static TriviaLifeBean parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return new Gson().fromJson(jsonObject.toString(), TriviaLifeBean.class);
    }
}
