/*
 * Supplies the CMIM client with everything it asks the host app for: the current account uid, the
 * cached token, the server, and the logger, reporter and storage singletons. A logout request from
 * the client is routed back to IMWrapper.
 */
package com.torrovex.cmvideo.chat.cmim;

import com.cmcm.cmim.log.ILogger;
import com.cmcm.cmim.logic.IIMInfoListener;
import com.cmcm.cmim.logic.IMClient;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.cmim.servers.IMServerManager;
import com.torrovex.cmvideo.chat.cmim.token.IMTokenManager;

public class IMHelper implements IMClient.IIMClientHelper {

    private static IMHelper instance;
    private static final Object lock = new Object();

    public static IMHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new IMHelper();
            }

            return instance;
        }
    }

    @Override
    public final String getUserId() {
        return AccountManager.getInstance().getUid();
    }

    @Override
    public final String getToken() {
        String token = IMTokenManager.getInstance().token;
        // A missing token is returned as an empty string, never null.
        return token != null ? token : "";
    }

    @Override
    public final IMClient.Server getServer() {
        return IMServerManager.getInstance().getServer();
    }

    @Override
    public final ILogger getLogger() {
        return IMLogger.getInstance();
    }

    @Override
    public final IIMInfoListener getInfoListener() {
        return IMReporter.getInstance();
    }

    @Override
    public final IMClient.IStorage getStorage() {
        return IMStorage.getInstance();
    }

    @Override
    public final void logout() {
        // IMWrapper disconnects, clears the token and reconnects one second later.
        IMWrapper.getInstance().logout();
    }
}
