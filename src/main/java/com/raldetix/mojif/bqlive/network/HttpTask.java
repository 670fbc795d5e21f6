/*
 * Performs one HTTP call. It appends params as a URL-encoded query string, lets the subclass
 * configure the connection, writes the body if there is one, and reports the outcome. A 200
 * response is read in full and passed to onSuccess; any other code or an IOException goes to
 * onError. Once opened, the connection is disconnected on every path.
 */
package com.raldetix.mojif.bqlive.network;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HttpTask extends Request2 implements Runnable {
    public HttpTask(String url, Map<String, String> params, Http.Callback2 callback) {
        super(url, params, null, callback);
    }

    public HttpTask(Request2 other) {
        super(other);
    }

    @Override
    public void run() {
        try {
            if (params != null) {
                List<String> paramStrings = new ArrayList<String>();
                // Only the values are URL-encoded. Keys go out as they are, in the map's iteration
                // order.
                for (String key : params.keySet())
                    paramStrings.add(key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
                // This changes only this task's url field; a Request2 it was copied from keeps its
                // original url.
                url += "?" + TextUtils.join("&", paramStrings);
            }

            URL connectionUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) connectionUrl.openConnection();
            try {
            // configure runs first because the method and output flag must be set before
            // getOutputStream is called.
            configure(connection);
            // connect前，需要添加任何想添加的headers。

            if (body != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                try {
                    while ((line = br.readLine()) != null) response.append(line);
                } finally {
                    br.close();
                }

                if (callback != null) callback.onSuccess(response.toString());
            }
            else {
                // Any code other than 200 counts as an error, including other 2xx codes.
                if (callback != null) callback.onError("Post failed with error code " + responseCode);
            }
            } finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Failures in building the URL, connecting, writing or reading all arrive here as the
            // exception's text.
            if (callback != null) callback.onError(e.toString());
        }
    }

    abstract protected void configure(HttpURLConnection connection) throws IOException;
}
