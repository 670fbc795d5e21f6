/*
 * Reads an animation description from a directory's config.txt and parses it into a tree of plain
 * config objects that the rendering code reads from. load reads the whole file as one JSON object
 * and fills one AnimationConfig: frame lists for the host and sender avatars and nicknames,
 * optional sprite and nickname style blocks, and named sub-animations. FrameConfig, SpriteConfig
 * and NicknameConfig each parse their own JSON object in their constructors. SpriteConfig and
 * NicknameConfig share the optional shadow and border fields of ShadowBorderConfig. Any parse or
 * I/O failure makes load return null rather than a partly filled config.
 */
package com.torrovex.cmvideo.chat.frame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameAnimationConfig {

    /**
     * One keyframe's transform. All seven numeric keys are required, and "x" and "y" land in
     * positionX and positionY. A missing or non-numeric key throws JSONException, which makes load
     * return null.
     */
    public static class FrameConfig {
        float rotate;
        float alpha;
        float positionX;
        float positionY;
        float height;
        float width;
        float scale;

        private FrameConfig(JSONObject object) throws JSONException {
            rotate = (float) object.getDouble("rotate");
            alpha = (float) object.getDouble("alpha");
            positionX = (float) object.getDouble("x");
            positionY = (float) object.getDouble("y");
            height = (float) object.getDouble("height");
            width = (float) object.getDouble("width");
            scale = (float) object.getDouble("scale");
        }

        /**
         * A null array gives null rather than an empty result, so callers must null-check. An
         * empty array gives a zero-length array. Index i of the result is frame i of the
         * animation.
         */
        public static FrameConfig[] parseFrames(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            FrameConfig[] frames = new FrameConfig[array.length()];
            for (int i = 0; i < array.length(); i++) {
                frames[i] = new FrameConfig(array.getJSONObject(i));
            }
            return frames;
        }
    }

    /**
     * Every key here is optional. Missing strings become the empty string and missing ints become
     * 0, so a block without shadow keys has zero offsets and blur.
     */
    static class ShadowBorderConfig {
        private String shadowColor;
        private String borderColor;
        private int shadowX;
        private int shadowY;
        private int shadowBlur;
        private int borderWidth;


        public ShadowBorderConfig(JSONObject object) throws JSONException {
            shadowColor = object.optString("shadowColor");
            borderColor = object.optString("borderColor");
            shadowX = object.optInt("shadowX");
            shadowY = object.optInt("shadowY");
            shadowBlur = object.optInt("shadowBlur");
            borderWidth = object.optInt("borderWidth");
        }

        public String getBorderColor() {
            return borderColor;
        }

        public int getBorderWidth() {
            return borderWidth;
        }

        public int getShadowBlur() {
            return shadowBlur;
        }

        public String getShadowColor() {
            return shadowColor;
        }

        public int getShadowX() {
            return shadowX;
        }

        public int getShadowY() {
            return shadowY;
        }
    }

    public static class SpriteConfig extends ShadowBorderConfig {
        int width;
        int height;
        int cornerRadius;


        /**
         * width, height and cornerRadius are required, unlike the inherited shadow and border
         * keys.
         */
        public SpriteConfig(JSONObject object) throws JSONException {
            super(object);
            width = object.getInt("width");
            height = object.getInt("height");
            cornerRadius = object.getInt("cornerRadius");
        }
    }

    public static class NicknameConfig extends ShadowBorderConfig {
        int alignment;
        String color;

        /**
         * alignment and color are required. color is kept as the raw JSON string.
         */
        public NicknameConfig(JSONObject object) throws JSONException {
            super(object);
            alignment = object.getInt("alignment");
            color = object.getString("color");
        }
    }

    public static class SubAnimationConfig {
        SpriteConfig sprite;
        FrameConfig[] frames;
    }

    /**
     * Fields not set by load keep their Java defaults (null arrays and maps, 0, false) or the
     * initializers below. For example, senderInfoStyle stays 3 unless the JSON has that key.
     */
    public static class AnimationConfig {
        // avatar
        FrameConfig[] hostAvatarFrames;
        FrameConfig[] senderAvatarFrames;
        public SpriteConfig hostAvatarConfig;
        public SpriteConfig senderAvatarConfig;
        // nickname
        FrameConfig[] hostNicknameFrames;
        FrameConfig[] senderNicknameFrames;
        NicknameConfig hostNicknameConfig;
        NicknameConfig senderNicknameConfig;

        Map<String, SubAnimationConfig> subConfigs;
        int width;
        private int height;
        int frameCount;
        int staticFrame;
        int[] mainFrameIndices;
        int fps;
        boolean fullScreen;
        int loopCount = 1;
        float leftPercent = 0.f;
        float topPercent = 0.f;
        float widthPercent = 0.f;
        int position = 0;
        int senderInfoStyle = 3;
    }

    public static AnimationConfig load(String path) throws JSONException, IOException {
        try {
            // The file name is fixed. path names the directory holding it.
            FileInputStream stream = new FileInputStream(new File(path, "config.txt"));
            int size;
            byte[] buffer;
            int read;
            try {
                // The buffer is sized from available() and filled by a single read. If fewer bytes
                // arrive than were sized, load returns null instead of parsing a truncated
                // document.
                size = stream.available();
                buffer = new byte[size];
                read = stream.read(buffer);
            } finally {
                stream.close();
            }
            if (read != size) {
                return null;
            }
            JSONObject root = new JSONObject(new String(buffer));
            AnimationConfig config = new AnimationConfig();
            // avatar config
            config.hostAvatarFrames = FrameConfig.parseFrames(root.optJSONArray("hostAvatar"));
            config.senderAvatarFrames = FrameConfig.parseFrames(root.optJSONArray("senderAvatar"));
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case leaves the config field null.
            if (!root.isNull("hostAvatarConfig")) {
                config.hostAvatarConfig = new SpriteConfig(root.optJSONObject("hostAvatarConfig"));
            }
            if (!root.isNull("senderAvatarConfig")) {
                config.senderAvatarConfig = new SpriteConfig(root.optJSONObject("senderAvatarConfig"));
            }
            // nickname config
            config.hostNicknameFrames = FrameConfig.parseFrames(root.optJSONArray("hostNickName"));
            config.senderNicknameFrames = FrameConfig.parseFrames(root.optJSONArray("senderNickName"));

            if (!root.isNull("hostNickNameConfig")) {
                config.hostNicknameConfig = new NicknameConfig(root.optJSONObject("hostNickNameConfig"));
            }
            if (!root.isNull("senderNickNameConfig")) {
                config.senderNicknameConfig = new NicknameConfig(root.optJSONObject("senderNickNameConfig"));
            }
            // animation config
            config.height = root.getInt("height");
            config.width = root.getInt("width");
            config.frameCount = root.getInt("frame");
            // If absent, staticFrame stays 0.
            if (!root.isNull("static")) config.staticFrame = root.getInt("static");
            if (!root.isNull("main")) {
                JSONArray mainFrames = root.getJSONArray("main");
                int[] frameIndices = new int[mainFrames.length()];
                for (int i = 0; i < mainFrames.length(); i++) {
                    frameIndices[i] = mainFrames.getInt(i);
                }
                config.mainFrameIndices = frameIndices;
            }
            // "sub" lists names, and each name's data lives under two derived keys. For example,
            // name "star" reads its sprite from "starc" and its frames from "starf". Both are
            // required, so a missing key fails the whole load. A repeated name overwrites the
            // earlier map entry.
            if (!root.isNull("sub")) {
                JSONArray subAnimations = root.getJSONArray("sub");
                Map<String, SubAnimationConfig> subConfigs = new HashMap<>(subAnimations.length());
                for (int i = 0; i < subAnimations.length(); i++) {
                    String name = subAnimations.getString(i);
                    SubAnimationConfig sub = new SubAnimationConfig();
                    sub.sprite = new SpriteConfig(root.getJSONObject(name + "c"));
                    sub.frames = FrameConfig.parseFrames(root.getJSONArray(name + "f"));
                    subConfigs.put(name, sub);
                }
                config.subConfigs = subConfigs;
            }
            // Only the value 1 turns full screen on. An absent key, 0 or 2 all give false.
            config.fullScreen = root.optInt("full_screen", 0) == 1;
            if (!root.isNull("leftPercent")) {
                // The JSON holds whole percentages, which are stored as fractions. For example, 25
                // becomes 25 * 1 / 100 = 0.25.
                config.leftPercent = root.getInt("leftPercent") * 1.f / 100.f;
            }
            if (!root.isNull("topPercent")) {
                config.topPercent = root.getInt("topPercent") * 1.f / 100.f;
            }
            if (!root.isNull("widthPercent")) {
                config.widthPercent = root.getInt("widthPercent") * 1.f / 100.f;
            }
            // When the key is absent, fps defaults to 12 and loopCount to 1. position becomes 12,
            // not the field's initializer of 0.
            config.fps = root.optInt("fps", 12);
            config.loopCount = root.optInt("loopCount", 1);
            config.position = root.optInt("position", 12);
            if (!root.isNull("senderInfoStyle")) {
                config.senderInfoStyle = root.getInt("senderInfoStyle");
            }
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
