/*
 * Provides the IM server address through a lazily created singleton. getServer returns the
 * dispatched server if it is under 30 minutes old, else the default. Unless the fixed-server flag
 * is set, each call also posts a background dispatch request. A valid host:port reply replaces
 * server and serverTime together under serverLock. So a call only sees results of earlier
 * dispatches, never the one it just started.
 */
package com.torrovex.cmvideo.chat.cmim.servers;

import android.os.SystemClock;

import com.cm.common.http.HttpManager;
import com.cmcm.cmim.logic.IMClient;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.BackgroundThread;

public class IMServerManager
{
    private static IMServerManager instance;
    private static final Object instanceLock = new Object();
    /**
     * Chosen once at class load from the same flag that makes getServer skip dispatching.
     */
    private static final IMClient.Server defaultServer = CommonConflict.useFixedServer
            ? new IMClient.Server("203.0.113.10", 7086)
            : new IMClient.Server("im-server.example", 80);
    IMClient.Server server;
    /**
     * elapsedRealtime at the moment server was stored; it is monotonic, so wall-clock changes do
     * not affect the 30-minute window.
     */
    long serverTime;
    /**
     * Guards server and serverTime as a pair, so a reader never sees a new server with an old
     * timestamp.
     */
    final Object serverLock = new Object();

    public static IMServerManager getInstance()
    {
        synchronized (instanceLock)
        {
            if (instance == null) {
                instance = new IMServerManager();
            }
            return instance;
        }
    }

    public final IMClient.Server getServer()
    {
        IMClient.Server result = defaultServer;
        synchronized (this.serverLock)
        {
            // a dispatched server is used for 30 minutes after it was received
            if ((this.server != null) && (SystemClock.elapsedRealtime() < this.serverTime + 1800000L)) {
                result = this.server;
            }
        }
        // A dispatch is posted on every call, even when the cached server is still fresh.
        if (!CommonConflict.useFixedServer) {
            BackgroundThread.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    IMServerDispatchMsg dispatchMsg = new IMServerDispatchMsg(new AsyncActionCallback()
                    {
                        @Override
                        public final void onResult(int resultCode, Object resultObject)
                        {
                            if ((resultCode == 1) && (resultObject != null) && ((resultObject instanceof String)))
                            {
                                String[] parts = ((String) resultObject).split(":");
                                if (parts.length == 2)
                                {
                                    try
                                    {
                                        // Integer.valueOf throws NumberFormatException for a port
                                        // such as "80a", which the catch below absorbs.
                                        IMClient.Server dispatchedServer = new IMClient.Server(parts[0], Integer.valueOf(parts[1]));
                                        synchronized (IMServerManager.this.serverLock)
                                        {
                                            IMServerManager.this.server = dispatchedServer;
                                            IMServerManager.this.serverTime = SystemClock.elapsedRealtime();
                                        }
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        // malformed port: keep the current server
                                    }
                                }
                            }
                        }
                    });
                    HttpManager.getInstance().add(dispatchMsg);
                }
            });
        }
        return result;
    }
}
