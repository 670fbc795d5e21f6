/*
 * Keeps the latest home page response as a UTF-8 string in the app-private file home_cache_data
 * and parses it back into a FeedMessage.Result. loadCache and saveCache both hand their file work
 * to BackgroundThreadPool and return at once, so loadCache's callback runs on the pool's thread,
 * not on the caller's thread.
 */
package com.cmcm.homepage.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.cm.common.run.BackgroundThreadPool;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.user.HomeShortVideoMessage;
import com.cmcm.user.account.AsyncActionCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页缓存
 */

public class HomePageCache {

    public static void loadCache(final AsyncActionCallback callback) {
        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String s = readCache();
                    FeedMessage.Result res = null;
                    // errCode 1 means cached text was found and parsed; 2 means the file was empty
                    // or unreadable, and the result is null.
                    int errCode = 1;
                    if (!TextUtils.isEmpty(s)){
                        JSONObject json = new JSONObject(s);
                        res = HomeShortVideoMessage.parseResult(json);
                    } else {
                        errCode = 2;
                    }
                    if (callback != null)
                        callback.onResult(errCode, res);
                } catch (JSONException e) {
                    // On a parse failure only the stack trace is printed and the callback is never
                    // called, so the caller gets no result for corrupt cache text.
                    e.printStackTrace();
                }
            }
        });
    }

    public static void saveCache(final String s) {
        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Null or empty text is skipped, which leaves any earlier cache file in place;
                // MODE_PRIVATE replaces the file's contents on each write.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        FileOutputStream output = BloodEyeApplication.getInstance().openFileOutput("home_cache_data", Context.MODE_PRIVATE);
                        try {
                            output.write(s.getBytes("UTF-8"));
                        } finally {
                            output.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static String readCache() {
        String result = null;
        try{
            FileInputStream inputStream = BloodEyeApplication.getInstance().openFileInput("home_cache_data");
            try {
                byte [] buf = new byte[inputStream.available()];
                inputStream.read(buf);
                result = EncodingUtils.getString(buf, "UTF-8");
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            // Any exception, including a missing file on first run, is printed and leaves result
            // null, which loadCache reports as code 2.
            e.printStackTrace();
        }
        return result;
    }
}
