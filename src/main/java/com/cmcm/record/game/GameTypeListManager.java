/*
 * Process-wide holder of the cached game types: getGameTypes queues a GameTypeListMessage on
 * HttpManager, and GameTypeListCallback writes successful results into gameTypes.
 */
package com.cmcm.record.game;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;

public class GameTypeListManager {
    /**
     * Package-private so GameTypeListCallback can replace its contents; it stays empty until a
     * request succeeds.
     */
    ArrayList<GameType> gameTypes = new ArrayList<>();

    private GameTypeListManager() {

    }

    public static GameTypeListManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Requests the game types; the result also fills the cache. */
    public final void getGameTypes(AsyncActionCallback callback) {
        HttpManager.getInstance().add(new GameTypeListMessage(new GameTypeListCallback(this, callback)));
    }

    private static final class InstanceHolder {
        private static GameTypeListManager INSTANCE = new GameTypeListManager();
    }

}
