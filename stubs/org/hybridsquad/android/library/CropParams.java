// Stand-in for the PhotoCropper library (org.hybridsquad.android.library, not served by any registry): what to
// crop and where to. uri is the output file, cacheFolder the cache folder name, enable whether the picked photo is
// cropped, compress whether the result is compressed.
package org.hybridsquad.android.library;

import android.content.Context;
import android.net.Uri;

public class CropParams {
    public static final int DEFAULT_OUTPUT = 300;

    public final Context context;
    public Uri uri;
    public String cacheFolder = "PhotoCropper";
    public boolean enable = true;
    public boolean compress = false;
    public int aspectX = 1;
    public int aspectY = 1;
    public int outputX = DEFAULT_OUTPUT;
    public int outputY = DEFAULT_OUTPUT;

    public CropParams(Context context) {
        this.context = context;
        this.uri = CropHelper.generateUri();
    }

    public CropParams(Context context, String prefix, String folder) {
        this(context);
        this.cacheFolder = folder;
    }

    /** Before a new capture: a fresh output file. */
    public void prepare(String prefix, String folder) {
        this.cacheFolder = folder;
        this.uri = CropHelper.generateUri();
    }
}
