/*
 * Reads the bundled ready-pose JSON from the app assets and parses it into a BodyDanceBean.Pose
 * with Gson. An I/O error is printed and leaves the JSON text null.
 */
package com.cmcm.bodydance;

import android.content.Context;
import android.content.res.AssetManager;

import com.cmcm.bodydance.msg.bean.BodyDanceBean;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

public class BodyDanceModel {

    Context context;

    public BodyDanceModel(Context context) {
        this.context = context;
    }

    public final BodyDanceBean.Pose loadPoseFromAssets() {
        String danceJson = null;
        BodyDanceBean.Pose pose = null;
        AssetManager manager = context.getAssets();
        // Try-with-resources closes the asset stream even when reading fails partway.
        try (InputStream in = manager.open("bodydance/bodyReady.json")) {
            StringBuffer sb = new StringBuffer();
            byte[] data = new byte[4096];
            int count;
            while ((count = in.read(data)) != -1) {
                sb.append(new String(data, 0, count));
            }
            danceJson = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        // Gson returns null for null input, so a failed read produces a null pose rather than an
        // exception.
        pose = gson.fromJson(danceJson, BodyDanceBean.Pose.class);
        return pose;
    }
}
