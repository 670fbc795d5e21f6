/*
 * Holds the url, query params, body and callback used by the request classes. The copy constructor
 * copies references, so the copy shares the same params map and body array with its source.
 */
package com.raldetix.mojif.bqlive.network;

import java.util.Map;

public class Request2 {
    protected String url;
    protected Map<String, String> params;
    protected byte[] body;
    protected Http.Callback2 callback;

    public Request2(String url, Map<String, String> params, byte[] body, Http.Callback2 callback) {
        this.url = url;
        this.params = params;
        this.body = body;
        this.callback = callback;
    }

    public Request2(Request2 other) {
        this.url = other.url;
        this.params = other.params;
        this.body = other.body;
        this.callback = other.callback;
    }
}
