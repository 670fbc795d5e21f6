/*
 * Parses one unzipped poster package into a VideoPosterConfig and an optional decoded image, then
 * reports the result through a ParseCallback. The constructor scans the package folder on the
 * calling thread to find the JSON and image paths. run() then parses the JSON, decodes the image
 * and calls back, in that order, on whatever thread runs it. The steps pass results only through
 * the mVideoPosterConfig and mPosterBitmap fields, which stay null when a step fails.
 */
package com.cmcm.shortvideo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.cmcm.bean.VideoPosterEditBean;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class VideoPosterParserRunnable implements Runnable {
    public static class PosterBitmap {
        public Bitmap bitmap;
        public String name;
    }

    public interface ParseCallback {
        /**
         * posterBitmap is null when no image was found or decoding failed.
         */
        void parseResult(VideoPosterConfig videoPosterConfig, PosterBitmap posterBitmap, String mIndex, VideoPosterEditBean editBean, int position);

        void parseError(int position, VideoPosterEditBean editBean);
    }

    private static final String tag = "VideoPosterParserRunnable";
    private String mJsonFilePath;
    private String mImgPath;
    private String mIndex;
    private VideoPosterEditBean mEditBean;
    private int mPosition;
    private ParseCallback mCallback;
    private VideoPosterConfig mVideoPosterConfig;
    private PosterBitmap mPosterBitmap;

    public VideoPosterParserRunnable(VideoPosterEditBean editBean, int position, ParseCallback callback) {
        mEditBean = editBean;
        mIndex = editBean.index;
        mPosition = position;
        mCallback = callback;
        parsePath(mEditBean.unZipPath);
    }

    /**
     * Looks only at the folder's direct children. If several files end in .json, or in an image
     * extension, the last one listed wins, and listFiles gives no fixed order. Extensions are
     * matched case-sensitively. An early return leaves the path fields null, which the later steps
     * treat as nothing to parse.
     */
    private void parsePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File heatInFile = new File(path);
        if (!heatInFile.exists() && !heatInFile.isDirectory()) {
            return;
        }
        File[] child = heatInFile.listFiles();
        if (child == null) {
            return;
        }
        if (child.length == 0) {
            return;
        }
        for (File c : child) {
            if (c.getPath().endsWith(".json")) {
                mJsonFilePath = c.getPath();
            }
            if (c.getPath().endsWith(".png") || c.getPath().endsWith(".jpeg") || c.getPath().endsWith(".jpg")) {
                mImgPath = c.getPath();
            }
        }
    }

    @Override
    public void run() {
        parseJsonFile();
        parseImage();
        setParseResult();
    }

    private void parseJsonFile() {
        if (TextUtils.isEmpty(mJsonFilePath)) return;
        File heatInFile = new File(mJsonFilePath);
        if (!heatInFile.exists() && heatInFile.isFile()) {
            return;
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(mJsonFilePath));
            StringBuffer sb = new StringBuffer();
            String line;
            // Lines are joined without newlines, which JSON tolerates because line breaks there
            // are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            new StringBuilder(" parseJson : ").append(sb.toString());
            // Gson returns null for empty input, which ends this step with no config and leads to
            // parseError.
            mVideoPosterConfig = new Gson().fromJson(sb.toString(), VideoPosterConfig.class);
            if (mVideoPosterConfig == null) {
                return;
            }

            // The bean's index replaces any index read from the JSON.
            mVideoPosterConfig.index = mIndex;
            if (mVideoPosterConfig.mainTitle != null) {
                // Colours are stored as hex without '#': "FF0000" becomes "#FF0000" and parses to
                // 0xFFFF0000. A missing or malformed colour makes parseColor throw
                // IllegalArgumentException, and the catch below turns that into a null config.
                mVideoPosterConfig.mainTitle.textColorInt = Color.parseColor("#" + mVideoPosterConfig.mainTitle.textColor);
                mVideoPosterConfig.mainTitle.shaderColorInt = Color.parseColor("#" + mVideoPosterConfig.mainTitle.shaderColor);
                // Runs after the colour ints are set, so mainCopy carries them too.
                mVideoPosterConfig.copyMain();
            }
            if (mVideoPosterConfig.subTitle != null) {
                mVideoPosterConfig.subTitle.textColorInt = Color.parseColor("#" + mVideoPosterConfig.subTitle.textColor);
                mVideoPosterConfig.subTitle.shaderColorInt = Color.parseColor("#" + mVideoPosterConfig.subTitle.shaderColor);
                mVideoPosterConfig.copySub();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file reported by FileReader, discards the partly
            // filled config so that the callback reports an error.
            mVideoPosterConfig = null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseImage() {
        if (mImgPath == null || mImgPath.isEmpty()) return;
        File file = new File(mImgPath);
        if (!file.exists() && file.isFile()) {
            file.delete();
        }
        try {
            if (!isImage(file.getName())) {
                mPosterBitmap = null;
                return;
            }
            // decodeFile returns null for undecodable data, which leaves mPosterBitmap null; the
            // config is still reported.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                mPosterBitmap = new PosterBitmap();
                mPosterBitmap.bitmap = bitmap;
                mPosterBitmap.name = mIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mPosterBitmap = null;
        }
    }

    private void setParseResult() {
        if (mVideoPosterConfig == null && null != mCallback) {
            mCallback.parseError(mPosition, mEditBean);
            return;
        }

        if (null != mCallback) {
            // hasTitle is only set to true here and is never cleared.
            if ((null != mVideoPosterConfig.mainTitle && !TextUtils.isEmpty(mVideoPosterConfig.mainTitle.text)) || (null != mVideoPosterConfig.subTitle && !TextUtils.isEmpty(mVideoPosterConfig.subTitle.text))) {
                mEditBean.hasTitle = true;
            }
            mCallback.parseResult(mVideoPosterConfig, mPosterBitmap, mIndex, mEditBean, mPosition);
        }
    }

    private boolean isImage(String fileName) {
        return !TextUtils.isEmpty(fileName) && fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg");
    }
}
