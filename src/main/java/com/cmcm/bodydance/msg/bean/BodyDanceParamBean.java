/*
 * Loads the body-dance scoring and layout parameters once from the bundled asset
 * bodydance/bodyParam.json and keeps them as a process-wide singleton. getInstance reads the asset
 * into a string, lets Gson map it onto this class, and caches the result. The public fields mirror
 * the JSON keys by name, so renaming a field changes which key Gson fills.
 */
package com.cmcm.bodydance.msg.bean;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BodyDanceParamBean {

    private static BodyDanceParamBean mBodyDanceBean;

    /**
     * The method is synchronized, so concurrent first calls load and parse the asset only once.
     */
    public static synchronized BodyDanceParamBean getInstance(Context context) {
        if (mBodyDanceBean == null) {
            if (context == null) {
                // A null context returns null without caching anything, so a later call with a
                // context can still load the asset.
                return null;
            } else {
                AssetManager assetManager = context.getAssets();

                InputStream is = null;
                String s = null;

                try {
                    is = assetManager.open("bodydance/bodyParam.json");
                    StringBuffer stringBuffer = new StringBuffer();
                    byte[] buffer = new byte[1024 * 4];
                    int size = -1;
                    while ((size = is.read(buffer)) != -1) {
                        stringBuffer.append(new String(buffer, 0, size));
                    }
                    s = stringBuffer.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a read failure s is null. Gson returns null for null input, so
                    // mBodyDanceBean stays null and the next call tries again.
                    s = null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Gson gson = new Gson();

                BodyDanceParamBean bodyDanceBean = gson.fromJson(s, BodyDanceParamBean.class);

                mBodyDanceBean = bodyDanceBean;
            }
        }

        return mBodyDanceBean;
    }

    /**
     * Gson creates the object through the implicit no-arg constructor, so these initializers run
     * and any key missing from the JSON keeps its default value.
     */
    public sprite sprite = new sprite();
    public scoring scoring = new scoring();
    public List<ScoreWidget> ranks = new ArrayList<>();
    public List<Level> levels = new ArrayList<>();

    public class sprite{
        public float height;
        public int trackCount;
    }

    public class scoring{
        public float qualification;
        public List<Float> hotTop = new ArrayList<>();
        public List<Float> beatLine = new ArrayList<>();
        public List<Float> hotBottom = new ArrayList<>();
        public float matchRange;
        public float scoreRange;
    }

    public class ScoreWidget{
        public String title;
        public List<Float> score = new ArrayList<>();
    }

    public class Level{
        public String title;
        public List<Float> score = new ArrayList<>();
    }
}
