/*
 * Loads one particle effect from an unpacked folder. It reads config.json for the particle beans
 * and the mark image name, then decodes each .png or .jpg file under res into the frame map, keyed
 * by the type name. Finally it reports the beans through the callback. run() calls the three steps
 * in this order, because image decoding matches file names against the mark name from the JSON,
 * and the callback checks what both earlier steps stored. The frame and mark maps come from the
 * caller and are written here, so several runs can share them.
 */
package com.cmcm.shortvideo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.cmcm.uiparticle.model.ParticleBitmap;
import com.cmcm.uiparticle.model.ParticleSystemBean;
import com.cmcm.uiparticle.model.ParticleSystemConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 粒子特效的本地zip包解析工具类
 */
public class ParticleResolverRunnable implements Runnable {
    private static final String tag = "ParticleResolverRunnable";
    private static final String PATH_RES = "/res/";
    private static final String PATH_JSON = "/config.json";
    private String mJsonFilePath; // config.json文件的路径
    private String mResDir; // res文件夹路径
    private String mMarkBitmapName; // 此类型粒子图片中的标记图片名字
    private StringBuffer mJsonBuffer; // 解析识别出的jsonStringBuffer
    private List<ParticleSystemBean> mParSysBeanList;
    private Map<String, List<ParticleBitmap>> mFrameMaps; // 存储所有种类粒子图片的map
    private Map<String, Bitmap> mMarkBitmaps; // 存储所有种类粒子图片中的标记图片的集合
    private String mParticleTypeName;
    private ParseCallback mCallback;

    /**
     * jsonFilePath is the folder root, and both paths are built from it: "/a/b" gives
     * "/a/b/config.json" and "/a/b/res/".
     */
    public ParticleResolverRunnable(String jsonFilePath, Map<String, List<ParticleBitmap>> frameMaps,
                                    Map<String, Bitmap> markMaps, String typeName, ParseCallback callback) {
        mJsonFilePath = jsonFilePath + PATH_JSON;
        mResDir = jsonFilePath + PATH_RES;
        mFrameMaps = frameMaps;
        mMarkBitmaps = markMaps;
        mParticleTypeName = typeName;
        mCallback = callback;
    }

    @Override
    public void run() {
        parseJsonFile();
        parseImage();
        setParseResult();
    }

    /**
     * Lines are joined without line breaks. A config with no beans or no name leaves both mark
     * name and bean list null. An IOException or malformed JSON is only logged.
     */
    private void parseJsonFile() {
        try (BufferedReader bf = new BufferedReader(new FileReader(mJsonFilePath))) {
            mJsonBuffer = new StringBuffer();
            String line;
            while ((line = bf.readLine()) != null) {
                mJsonBuffer.append(line);
            }
            ParticleSystemConfig config = new Gson().fromJson(
                    mJsonBuffer.toString(), ParticleSystemConfig.class);
            if (config == null
                    || config.beans == null
                    || config.beans.size() == 0) {
                return;
            }
            if (TextUtils.isEmpty(config.name)) {
                return;
            }
            mMarkBitmapName = config.name;
            mParSysBeanList = config.beans;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    private void parseImage() {
        File res = new File(mResDir);
        if (!res.exists()) {
            return;
        }
        if (!res.isDirectory()) {
            return;
        }
        File[] files = res.listFiles();
        if (files.length == 0) {
            return;
        }
        // A type already in the frame map is not decoded again; setParseResult still finds the key
        // and fires the callback with the newly read beans.
        if (mFrameMaps.containsKey(mParticleTypeName)) {
            return;
        }
        try {
            List<ParticleBitmap> frames = new ArrayList<>();
            for (File image : files) {
                String name = image.getName();
                if (isImage(name)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
                    // The mark name is compared with the whole file name, extension included; when
                    // the JSON gave no name it stays null and no mark bitmap is stored.
                    if (name.equals(mMarkBitmapName)) {
                        mMarkBitmaps.put(mMarkBitmapName, bitmap);
                    }
                    ParticleBitmap particleBitmap = new ParticleBitmap();
                    particleBitmap.bitmap = bitmap;
                    particleBitmap.name = name;
                    frames.add(particleBitmap);
                }
            }
            // The type key is added only when at least one image was read, which is the condition
            // setParseResult checks before reporting.
            if (frames.size() > 0) {
                mFrameMaps.put(mParticleTypeName, frames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setParseResult() {
        // The callback fires only when the config yielded beans and frames exist for this type;
        // otherwise nothing is reported, failures included.
        if (mParSysBeanList == null || mParSysBeanList.size() == 0) {
            return;
        }
        if (mFrameMaps == null || mFrameMaps.size() == 0) {
            return;
        }
        if (!mFrameMaps.containsKey(mParticleTypeName)) {
            return;
        }
        if (mCallback != null) {
            mCallback.parseResult(mParSysBeanList, mMarkBitmapName);
        }
    }

    private boolean isImage(String name) {
        if (!TextUtils.isEmpty(name)
                && name.endsWith(".png")
                || name.endsWith(".jpg")) {
            return true;
        }
        return false;
    }

    /**
     * Receives the bean list and the mark name, and is called on the same thread that executes
     * run().
     */
    public interface ParseCallback {
        public void parseResult(List<ParticleSystemBean> beanList, String markName);
    }
}
