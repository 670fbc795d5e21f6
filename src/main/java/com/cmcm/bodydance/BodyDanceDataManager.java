/*
 * Process-wide singleton that holds the currently loaded body-dance session. That session is made
 * of sprite bitmaps keyed by file stem, the parsed dance.json, the download bean carrying score
 * fields, and a frame counter. BodyDanceDownloadHelper fills bitmaps, danceBean and downloadBean
 * after a successful load. release() recycles the bitmaps and nulls all three, after which the
 * getters fall back to empty values. toJson serializes the current result.
 */
package com.cmcm.bodydance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.msg.bean.BodyDanceBean;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.bodydance.msg.bean.BodyDanceParamBean;
import com.cmcm.shorts.utils.DimenUtils;
import com.google.gson.Gson;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyDanceDataManager {
    /**
     * Package-visible so BodyDanceDownloadHelper can install the map returned by loadBitmaps.
     * release() recycles every bitmap in it.
     */
    Map<String, Bitmap> bitmaps;

    BodyDanceBean danceBean;

    /**
     * Sprite height as a multiple of screen height, read once from BodyDanceParamBean. While it is
     * 0, bitmaps keep their decoded size.
     */
    private float scale;

    public int frameIndex = 0;

    /**
     * Starts non-null, but release() sets it to null. That is why getDanceIndex, getDownloadBean,
     * toJson and setReport each check for null first.
     */
    public BodyDanceDownLoadBean downloadBean = new BodyDanceDownLoadBean();

    /** 1 when the dance belongs to a battle: the finish page then reopens the music list. */
    public int battleMode;

    private BodyDanceDataManager() {
    }

    public final String getDanceIndex() {
        if (downloadBean == null) {
            return "";
        }
        return downloadBean.index;
    }

    public static BodyDanceDataManager getInstance() {
        return SingletonHolder.instance;
    }

    public final Map<String, Bitmap> loadBitmaps(String danceIndex, Context context) {

        // The scale is read only while it is still 0 and a context is given. Later calls,
        // including ones with a null context, reuse the cached value.
        if (context != null && scale == 0) {
            scale = BodyDanceParamBean.getInstance(context).sprite.height;
        }

        Map<String, Bitmap> bitmaps = new HashMap<>();
        String danceDir = MediaEditHelper.getDanceMusicResourceDir(BloodEyeApplication.getInstance()) + danceIndex + File.separator + "res" + File.separator;
        File root = new File(danceDir);
        // A missing path or a path that is not a directory yields an empty map, which both loaders
        // treat as failure.
        if (!(root.isDirectory())) {
            return bitmaps;
        }
        File[] inputs = root.listFiles();
        for (File file : inputs) {
            String key = file.getName();
            Bitmap bmp = BitmapFactory.decodeFile(danceDir + file.getName());
            if (scale > 0 && bmp != null) {
                // scale the sprite to the configured height relative to the screen
                float proportion = scale * DimenUtils.getScreenHeight() / bmp.getHeight();

                // The int casts truncate toward zero. Passing false turns off bilinear filtering.
                bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * proportion), (int) (bmp.getHeight() * proportion), false);

            }
            if (bmp != null) {
                // The key is the file name up to its first dot, so a file named walk.1.png is
                // stored under walk, and a later file with the same stem replaces an earlier one.
                // A name with no dot makes substring throw, and the loaders' catch blocks turn
                // that into a failed load.
                bitmaps.put((key.substring(0, key.indexOf('.'))), bmp);
            }
        }
        return bitmaps;
    }

    /**
     * A missing dance.json surfaces as FileNotFoundException before parsing starts. The reader is
     * closed whether or not Gson succeeds.
     */
    public static BodyDanceBean loadDanceBean(String danceIndex) throws FileNotFoundException {
        Gson gson = new Gson();
        String danceDir = MediaEditHelper.getDanceMusicResourceDir(BloodEyeApplication.getInstance()) + danceIndex + File.separator + "dance.json";
        File file = new File(danceDir);
        BufferedReader danceReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try {
            return gson.fromJson(danceReader, BodyDanceBean.class);
        } finally {
            try {
                danceReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getGuideMusicPath() {
        // The guide track is always taken from the dance folder named 33. An empty string means
        // the file is not on disk.
        String musicDir = MediaEditHelper.getDanceMusicResourceDir(BloodEyeApplication.getInstance()) + "33" + File.separator + "1.mp3";
        File file = new File(musicDir);
        if (file.exists()) {
            return musicDir;
        } else {
            return "";
        }
    }


    /**
     * Every cached bitmap is recycled before the map is dropped, so nothing may still be drawing
     * them. After that, the dance data, the download bean and the frame counter are reset.
     */
    public final void release() {
        if (bitmaps != null && !bitmaps.isEmpty()) {
            Set<Map.Entry<String, Bitmap>> set = bitmaps.entrySet();
            for (Map.Entry<String, Bitmap> entry : set) {
                Bitmap bitmap = entry.getValue();
                bitmap.recycle();
            }
            bitmaps.clear();
        }
        bitmaps = null;
        danceBean = null;
        downloadBean = null;
        frameIndex = 0;
    }

    public final BodyDanceDownLoadBean getDownloadBean() {
        if (downloadBean == null) {
            // After release() this returns a fresh empty bean instead of null. Changes made to
            // that bean are not kept by the manager.
            return new BodyDanceDownLoadBean();
        }
        return downloadBean;
    }

    /**
     * Builds the result JSON with id, the fixed type bodydance, score, level, calorie and combo.
     * It returns an empty string once release() has run.
     */
    public final String toJson() {
        if (downloadBean == null) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", downloadBean.index);
            jsonObject.put("type", "bodydance");
            jsonObject.put("score", downloadBean.finalScore);
            jsonObject.put("level", downloadBean.level);
            jsonObject.put("calorie", downloadBean.calorie);
            jsonObject.put("combo", downloadBean.combo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public final void setReport(boolean b) {
        if (downloadBean == null) {
            return;
        }
        downloadBean.report = b;
    }

    static final class SingletonHolder {
        /**
         * The holder class makes the JVM create the single instance lazily and thread-safely on
         * the first getInstance() call.
         */
        private static final BodyDanceDataManager instance = new BodyDanceDataManager();
    }
}
