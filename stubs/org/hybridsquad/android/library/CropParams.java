// Stand-in for the PhotoCropper library (org.hybridsquad.android.library, not served by any registry; the first
// commit calls it under its shrunk member names): what to crop and where to. b is the output
// file, f the cache folder name, k whether the picked photo is cropped, l whether the result is compressed.
package org.hybridsquad.android.library;

import android.content.Context;
import android.net.Uri;

public class CropParams {
    public static final int DEFAULT_OUTPUT = 300;

    public final Context a;
    public Uri b;
    public String f = "PhotoCropper";
    public boolean k = true;
    public boolean l = false;
    public int aspectX = 1;
    public int aspectY = 1;
    public int outputX = DEFAULT_OUTPUT;
    public int outputY = DEFAULT_OUTPUT;

    public CropParams(Context context) {
        this.a = context;
        this.b = CropHelper.a();
    }

    public CropParams(Context context, String prefix, String folder) {
        this(context);
        this.f = folder;
    }

    /** Before a new capture: a fresh output file. */
    public void prepare(String prefix, String folder) {
        this.f = folder;
        this.b = CropHelper.a();
    }
}
