package com.pridelix.wcs.android.slice;

/**
 * Slice settings of the upload SDK. ChinaNetUploader calls resetSliceSize() and then setSliceSize(size)
 * before a sliced upload: resetSliceSize() goes back to the default slice size, setSliceSize(size) sets
 * the size of the next slices in KB.
 */
public class Block {
    public static final int DEFAULT_SIZE_KB = 256;

    private static int sizeKb = DEFAULT_SIZE_KB;

    public static void resetSliceSize() {
        sizeKb = DEFAULT_SIZE_KB;
    }

    public static void setSliceSize(int kb) {
        sizeKb = kb;
    }
}
