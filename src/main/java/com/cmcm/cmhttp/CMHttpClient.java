/*
 * Process-wide singleton that owns three task pools and a shared step for reporting failures to a
 * listener.
 */
package com.cmcm.cmhttp;

public class CMHttpClient {
    private static volatile CMHttpClient instance;
    private CMHttpThreadPool syncPool = new CMHttpThreadPool(0);
    private CMHttpThreadPool asyncPool = new CMHttpThreadPool(2);
    public CMHttpThreadPool threadPool = new CMHttpThreadPool(2);

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * other threads.
     */
    public static CMHttpClient getInstance() {
        if (instance == null) {
            synchronized (CMHttpClient.class) {
                if (instance == null) {
                    instance = new CMHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Without a listener or request, the response is only released, with no timestamp or callback;
     * response itself must not be null.
     */
    static void deliverError(CMHttpEventListener listener, CMHttpRequest request, CMHttpResponse response, int error, String message) {
        if (listener == null || request == null) {
            response.release();
            return;
        }
        response.finishedAt = System.currentTimeMillis();
        response.errorCode = error;
        response.errorMessage = message;
        listener.onFailure(response);
        response.release();
    }

    public interface CMHttpEventListener {
        void onSuccess(CMHttpResponse response);
        void onFailure(CMHttpResponse response);
    }
}
