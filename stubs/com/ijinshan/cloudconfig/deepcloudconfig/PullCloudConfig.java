// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): the pull of new config values. A pull
// asks the app's server (System.getProperty("shorts.server.url") + "/cloudconfig/pull", with channel and product) on
// a thread of its own, keeps the answer as the config file and reloads the values; without a server, or when it fails,
// the values kept on the device stay.
package com.ijinshan.cloudconfig.deepcloudconfig;

import android.content.Context;

import com.ijinshan.cloudconfig.init.CloudConfigEnv;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PullCloudConfig {
    private static final PullCloudConfig INSTANCE = new PullCloudConfig();

    public static PullCloudConfig getInstance() {
        return INSTANCE;
    }

    public void init() {
        CloudConfig.getInstance().init();
    }

    public void pull() {
        final String server = System.getProperty("shorts.server.url");
        final Context context = CloudConfigEnv.getContext();
        if (server == null || context == null) {
            return;
        }
        new Thread("cloudconfig-pull") {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(server + "/cloudconfig/pull?channel="
                            + URLEncoder.encode(String.valueOf(CloudConfigEnv.getChannel()), "UTF-8")
                            + "&product=" + URLEncoder.encode(String.valueOf(CloudConfigEnv.getProduct()), "UTF-8"))
                            .openConnection();
                    if (conn.getResponseCode() != 200) {
                        return;
                    }
                    String body;
                    try (InputStream in = conn.getInputStream()) {
                        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    new JSONObject(body);
                    Files.write(CloudConfig.getConfigFile(context).toPath(), body.getBytes(StandardCharsets.UTF_8));
                    CloudConfig.getInstance().init();
                } catch (Exception e) {
                    // the values kept on the device stay
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    public void pullConfig() {
        pull();
    }
}
