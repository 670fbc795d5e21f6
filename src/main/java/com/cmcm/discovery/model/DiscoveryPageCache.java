/*
 * Keeps the raw discovery banner response in a private app file and parses it back into a
 * DiscoveryBannerResult. Both public methods do their work on BackgroundThreadPool.
 * saveBannerCache writes the string as given and loadBanners reads the same file, so the saved
 * text must be JSON with banners under data.list for loading to succeed.
 */
package com.cmcm.discovery.model;

import android.content.Context;
import android.text.TextUtils;

import com.cm.common.run.BackgroundThreadPool;
import com.cmcm.BloodEyeApplication;
import com.cmcm.discovery.message.bean.DiscoveryBannerResult;
import com.cmcm.user.account.AsyncActionCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryPageCache {
    public static void loadBanners(final AsyncActionCallback callback) {
        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 2 unless data.list is found; 1 is reported even when the list is empty.
                // With status 2 the result passed on is null.
                int status = 2;
                DiscoveryBannerResult discoveryBannerResult = null;
                try {
                    String text = readBannerCache();
                    // readBannerCache returns null when the file is missing or unreadable, and
                    // isEmpty treats that like empty text.
                    if (!TextUtils.isEmpty(text)) {
                        JSONObject jsonN = new JSONObject(text);
                        if (jsonN.optJSONObject("data") != null && jsonN.optJSONObject("data").optJSONArray("list") != null) {
                            discoveryBannerResult = new DiscoveryBannerResult();
                            JSONArray JsonArray = jsonN.optJSONObject("data").optJSONArray("list");
                            for (int i = 0; i < JsonArray.length(); i++) {
                                JSONObject jsonObject = JsonArray.optJSONObject(i);
                                if (jsonObject != null) {
                                    DiscoveryBannerResult.DiscoveryBannerBean banner = new DiscoveryBannerResult.DiscoveryBannerBean();
                                    banner.subType = jsonObject.optString("sub_type");
                                    banner.content = jsonObject.optString("content");
                                    banner.imageUrl = jsonObject.optString("img");
                                    discoveryBannerResult.banners.add(banner);
                                }
                            }
                            status = 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on the background thread, and also after a read or parse exception, which
                // leaves status 2.
                if (null != callback) {
                    callback.onResult(status, discoveryBannerResult);
                }
            }
        });
    }

    /**
     * Reads the whole file into one buffer sized by available() and decodes it as UTF-8. Any
     * exception is printed and gives null.
     */
    private static String readBannerCache() {
        String res = null;
        try {
            FileInputStream inStream = BloodEyeApplication.getInstance().openFileInput("discovery_banner_cache_data");
            int length = inStream.available();
            byte[] buffer = new byte[length];
            inStream.read(buffer);
            inStream.close();
            res = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Null or empty content is ignored, which leaves the previous cache in place; otherwise
     * MODE_PRIVATE replaces the file's contents.
     */
    public static void saveBannerCache(final String content) {
        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(content)) {
                    try {
                        String FILENAME = "discovery_banner_cache_data";
                        FileOutputStream outStream = BloodEyeApplication.getInstance().openFileOutput(
                                FILENAME, Context.MODE_PRIVATE);
                        try {
                            outStream.write(content.getBytes("UTF-8"));
                        } finally {
                            outStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
