/*
 * Wraps a caller's callback so that a successful game type response also refreshes the shared list
 * in GameTypeListManager.
 */
package com.cmcm.record.game;

import com.cmcm.user.account.AsyncActionCallback;

/**
 * Function: 缓存游戏类型列表
 */

final class GameTypeListCallback implements AsyncActionCallback {

    final GameTypeListManager manager;
    final AsyncActionCallback callback;

    GameTypeListCallback(GameTypeListManager listManager, AsyncActionCallback rawCallback) {
        manager = listManager;
        callback = rawCallback;
    }

    @Override
    public void onResult(int errCode, Object object) {
        // The caller's callback runs first, so inside it manager.gameTypes still holds the
        // previous list; the cache changes only after it returns, and an exception thrown there
        // skips the update.
        callback.onResult(errCode, object);
        // Only code 1 with a non-empty Result is cached. Each such result replaces the previous
        // entries.
        if(errCode == 1 && object != null && object instanceof GameTypeListMessage.Result) {
            GameTypeListMessage.Result result = (GameTypeListMessage.Result)object;
            if(result.types != null && result.types.size() > 0) {
                manager.gameTypes.clear();
                manager.gameTypes.addAll(result.types);
            }
        }
    }
}
