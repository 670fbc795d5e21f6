/*
 * Runs GET and POST requests on a shared cached thread pool, so callbacks fire on pool threads
 * rather than on the caller's thread. get builds a body-less task from a url, params and callback.
 * execute copies an existing Request2 into a POST task that sends a JSON content type.
 */
package com.raldetix.mojif.bqlive.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {
    public static interface Callback2 {
        void onSuccess(String response);
        void onError(String error);
    }

    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent requests do not
     * wait behind each other.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    static final class PostTask extends HttpTask {
        public PostTask(Request2 from) {
            super(from);
        }

        @Override
        protected final void configure(HttpURLConnection connection) throws IOException {
            connection.setRequestMethod("POST");
            // setDoOutput lets HttpTask write the body afterwards; HttpTask always calls configure
            // before writing.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
    }

    static final class GetTask extends HttpTask {
        public GetTask(String url, Map<String, String> params, Callback2 callback) {
            super(url, params, callback);
        }

        @Override
        protected final void configure(HttpURLConnection connection) throws IOException {
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
    }

    public static void get(String url, Map<String, String> params, Callback2 callback) {
        executor.execute(new GetTask(url, params, callback));
    }

    public static void execute(Request2 req) {
        executor.execute(new PostTask(req));
    }
}
