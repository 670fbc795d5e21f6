/*
 * Builds a fresh set of display options for the image loader that decode pictures shrunk and cache
 * them in memory and on disk.
 */
package com.cmcm.letter.gallery.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoaderHelper {
    public static DisplayImageOptions getDisplayOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 keeps one pixel in four in each direction: a 4000x3000 photo decodes
        // as 1000x750, and RGB_565 stores two bytes per pixel.
        options.inSampleSize = 4;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.decodingOptions(options);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        return builder.bitmapConfig(Bitmap.Config.RGB_565).build();
    }
}
