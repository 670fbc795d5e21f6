package com.cmcm.cmim;

/**
 * The IM core's settings and HTTP-DNS book: whether and where it logs, the message-monitor config
 * the server hands out, and the node lists fetched for HTTP-DNS URLs. The IM
 * connection goes through com.cmcm.cmim.logic (the app's own server address), so the core asks
 * for no HTTP-DNS lookup: no URL is pending.
 */
public final class CMIMCore {
    private static boolean logEnabled;
    private static String logPath;
    private static String messageMonitorConfig;
    private static String pendingHttpDnsNodeUrl;
    private static final java.util.Map<String, String> httpDnsNodes = new java.util.HashMap<String, String>();

    public static synchronized void setLogState(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void setLogPath(String path) {
        logPath = path;
    }

    public static synchronized void updateMessageMonitorConfig(String config) {
        messageMonitorConfig = config;
    }

    /** The HTTP-DNS URL whose nodes are still to be fetched; null when none is. */
    public static synchronized String getUnCompleteHttpDnsNodeUrl(boolean forQuery) {
        return pendingHttpDnsNodeUrl;
    }

    /** Keeps the nodes fetched for url; 0 when taken, -1 when there is no node text. */
    public static synchronized int onSuccessedQueryHttpDnsNodeUrl(String url, String nodes) {
        if (url == null || nodes == null || nodes.isEmpty()) {
            return -1;
        }
        httpDnsNodes.put(url, nodes);
        if (url.equals(pendingHttpDnsNodeUrl)) {
            pendingHttpDnsNodeUrl = null;
        }
        return 0;
    }

    /** A failed fetch: the url stays pending for the next try. */
    public static synchronized void onFailedQueryHttpDnsNodeUrl(String url, int errorCode, int statusCode,
            String message, int delay) {
    }
}
