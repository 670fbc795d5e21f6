/*
 * Named MediaPlayer tracks kept in a map; each Track pairs a player with an int state that the
 * controller sets to 0, 1 or 3.
 */
package com.cmcm.game.trivia.controller;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

public class TriviaMediaPlayer {

     Map<String, Track> players = new HashMap<>(3);

    final class Track {
        MediaPlayer player;

        private String key;

        int state;

        public Track(MediaPlayer player, String key) {
            this.player = player;
            state = 0;
            this.key = key;
        }
    }

}
