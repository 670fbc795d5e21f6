// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): the config values kept on the device. They
// are a JSON file in the app's files folder, {"<type>": {"<section>": {"<key>": value}}}, loaded by init()
// and again after each pull, which writes the file with what the app's server answers (PullCloudConfig).
package com.ijinshan.cloudconfig.deepcloudconfig;

import android.content.Context;

import com.ijinshan.cloudconfig.init.CloudConfigEnv;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CloudConfig {
    private static final CloudConfig INSTANCE = new CloudConfig();
    private volatile JSONObject values = new JSONObject();

    public static CloudConfig getInstance() {
        return INSTANCE;
    }

    public static File getConfigFile(Context context) {
        return new File(context.getFilesDir(), "cloudconfig.json");
    }

    public void init() {
        Context context = CloudConfigEnv.getContext();
        if (context == null) {
            return;
        }
        File file = getConfigFile(context);
        if (!file.isFile()) {
            values = new JSONObject();
            return;
        }
        try {
            values = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            values = new JSONObject();
        }
    }

    /** The stored value, or null when there is none. */
    public Object get(Integer type, String section, String key) {
        JSONObject byType = values.optJSONObject(String.valueOf(type));
        JSONObject bySection = byType == null ? null : byType.optJSONObject(section);
        return bySection == null ? null : bySection.opt(key);
    }
}
