/*
 * Runs one queued request on a worker thread, from start to callback. It attaches the captured
 * listener to the task, makes sure a response exists and stamps the start time. A fresh
 * CMHttpConnection then prepares, applies headers and sends. A failure at either step disconnects
 * and reports through CMHttpClient.deliverError. Success disconnects, stamps finishedAt and calls
 * onSuccess, and then the response is released.
 */
package com.cmcm.cmhttp;

public final class CMHttpClient$2 implements CMHttpThreadPool.CMHttpThreadTaskExecutor {
    final CMHttpClient client;
    final CMHttpClient.CMHttpEventListener listener;

    public CMHttpClient$2(CMHttpClient client, CMHttpClient.CMHttpEventListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void execute(CMHttpThreadPool.CMHttpThreadTask task) {
        if (task == null) {
            return;
        }
        // The task's listener is replaced by the captured one, which may be null; with null,
        // neither callback fires.
        task.listener = this.listener;
        if (task == null || task.request == null) {
            return;
        }
        if (task.response == null) {
            task.response = new CMHttpResponse();
        }
        task.request.elapsed = System.currentTimeMillis();
        int retval = 0;
        CMHttpConnection connection = new CMHttpConnection();
        retval = connection.prepare(task.request);
        if(retval != 0) {
            // on post error
            connection.disconnect();
            CMHttpClient.deliverError(task.listener, task.request, task.response, retval, "CMHTTP CONNECTION INITIALIZE POST ERROR");
            return;
        }
        connection.setHeaders(task.request.headers);
        retval = connection.send(task.request, task.response);
        if(retval != 0) {
            // on send error
            connection.disconnect();
            CMHttpClient.deliverError(task.listener, task.request, task.response, retval, "CMHTTP CONNECTION INITIALIZE POST ERROR");
            return;
        }
        connection.disconnect();
        if (task.listener != null && task.request != null) {
            task.response.finishedAt = System.currentTimeMillis();
            task.listener.onSuccess(task.response);
        }
        // Release also happens when no listener is set, matching deliverError on the failure
        // paths.
        task.response.release();
    }
}
