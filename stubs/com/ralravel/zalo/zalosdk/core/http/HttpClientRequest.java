// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): one HTTP request; getResponseCode() sends it and gives the
// response code (-1 when no answer came).
package com.ralravel.zalo.zalosdk.core.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientRequest {
    public enum Type {
        GET
    }

    private final Type type;
    private final String url;

    public HttpClientRequest(Type type, String url) {
        this.type = type;
        this.url = url;
    }

    public int getResponseCode() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(type.name());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
