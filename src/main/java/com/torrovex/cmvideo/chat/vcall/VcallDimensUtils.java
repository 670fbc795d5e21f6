/*
 * Derives thumbnail, preview and large view sizes as fixed fractions of the screen width over 368
 * and the content height over 640. Multiplying before dividing keeps precision; for example, a
 * width of 1080 gives 1080 * 120 / 368 = 352 for the thumbnail.
 */
package com.torrovex.cmvideo.chat.vcall;

import com.cmcm.shorts.utils.DimenUtils;

public class VcallDimensUtils {
    public VcallDimensUtils() {
    }

    public static int getThumbWidth() {
        return DimenUtils.getScreenWidth() * 120 / 368;
    }

    public static int getThumbHeight() {
        return DimenUtils.getContentHeight() * 160 / 640;
    }

    public static int getPreviewHeight(boolean compact) {
        return compact ? DimenUtils.getContentHeight() * 236 / 640 : DimenUtils.getContentHeight() * 400 / 640;
    }

    public static int getLargeWidth() {
        return DimenUtils.getScreenWidth() * 244 / 368;
    }
}
