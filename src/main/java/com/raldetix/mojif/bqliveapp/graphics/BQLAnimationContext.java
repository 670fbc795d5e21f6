package com.raldetix.mojif.bqliveapp.graphics;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.raldetix.mojif.bqlive.BQLive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one gift animation lays over its frames: two images (the avatars), two texts (the
 * nicknames) and the named extra images, each with its place on every frame.
 */
public class BQLAnimationContext {

    /** How a text sits in its box: 0 left, 1 centre, 2 right. */
    public static class TextAlign {
        public final int align;

        public TextAlign(int align) {
            this.align = align;
        }
    }

    public BQLive.FrameConfig[] imageConfigs1;
    public BQLive.FrameConfig[] imageConfigs2;
    public Bitmap image1;
    public Bitmap image2;
    public float imageWidth1;
    public float imageHeight1;
    public float imageWidth2;
    public float imageHeight2;

    public BQLive.FrameConfig[] textConfigs1;
    public BQLive.FrameConfig[] textConfigs2;
    public String text1;
    public String text2;
    public Paint textPaint1;
    public Paint textPaint2;
    public TextAlign textAlign1;
    public TextAlign textAlign2;

    public List<String> extraKeys = new ArrayList<>();
    public Map<String, BQLive.Image> extraConfigs = new HashMap<>();
    public Map<String, Float> extraSrcWidths = new HashMap<>();
    public Map<String, Float> extraSrcHeights = new HashMap<>();

    public void addExtra(String key, BQLive.Image image) {
        extraKeys.add(key);
        extraConfigs.put(key, image);
        extraSrcWidths.put(key, (float) image.bitmap.getWidth());
        extraSrcHeights.put(key, (float) image.bitmap.getHeight());
    }
}
