/*
 * Maps an index to a drawable from one of two resource arrays, loaded once when the class is first
 * used, wrapping the index by the array's length.
 */
package com.torrovex.cmvideo.chat.util;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

public class VideoTopicUtil {
    private static TypedArray classColors;
    private static TypedArray topicColors;

    static {
        classColors = BloodEyeApplication.getInstance().getResources().obtainTypedArray(R.array.video_class_color);
        topicColors = BloodEyeApplication.getInstance().getResources().obtainTypedArray(R.array.video_topic_color);
    }

    public static Drawable getClassDrawable(int index) {
        int length = classColors.length();
        // Wraps around. Example: with 5 entries, index 7 picks entry 2.
        index = index % length;
        Drawable drawable = classColors.getDrawable(index);
        return drawable;
    }

    public static Drawable getTopicDrawable(String index) {
        int i = 0;
        try {
            // A null or non-numeric string leaves i at 0, which picks the first drawable.
            i = Integer.parseInt(index);
        } catch (Exception e) {}

        i = i % topicColors.length();
        Drawable drawable = topicColors.getDrawable(i);
        return drawable;
    }
}
