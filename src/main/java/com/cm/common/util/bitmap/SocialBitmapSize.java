/*
 * Holds a maximum bitmap width and height, where a value of zero or less leaves that side
 * unbounded; a size is valid when either side is positive.
 */
package com.cm.common.util.bitmap;

public final class SocialBitmapSize {
    public int width = -1;
    public int height = -1;

    public SocialBitmapSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static final boolean isValidSize(SocialBitmapSize size) {
        boolean valid = false;
        if (size == null) {
            return false;
        }
        if (size.width > 0 || size.height > 0) {
            valid = true;
        }
        return valid;
    }
}
