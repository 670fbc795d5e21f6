package com.cmcm.record.game;

import java.util.ArrayList;

/**
 * Process-wide holder of game types. The list starts empty and is filled by GameTypeListCallback.
 */
public class GameTypeListManager {
    ArrayList<GameType> gameTypes = new ArrayList<>();

    private GameTypeListManager() {

    }

    public static GameTypeListManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The instance is created once, on the first getInstance call, by class initialization.
     */
    private static final class InstanceHolder {
        private static GameTypeListManager INSTANCE = new GameTypeListManager();
    }

}
