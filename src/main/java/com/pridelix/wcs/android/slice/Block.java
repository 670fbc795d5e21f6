package com.pridelix.wcs.android.slice;

/**
 * Slice settings of the upload SDK. ChinaNetUploader calls b() and then b(size) before a sliced
 * upload: b() goes back to the default slice size, b(size) sets the size of the next slices in KB.
 */
public class Block {
    public static final int DEFAULT_SIZE_KB = 256;

    private static int sizeKb = DEFAULT_SIZE_KB;

    public static void b() {
        sizeKb = DEFAULT_SIZE_KB;
    }

    public static void b(int kb) {
        sizeKb = kb;
    }
}
