// Stand-in for the PhotoCropper library (org.hybridsquad.android.library, not served by any registry; the first
// commit calls it under its shrunk member names): the receiver of a crop: a(Uri) the cropped
// photo, b(Uri) the compressed photo, b() cancelled, a(String) failed, a(Intent) an intent to start for result
// (request code 127), c() the params in use.
package org.hybridsquad.android.library;

import android.content.Intent;
import android.net.Uri;

public interface CropHandler {
    void a(Uri uri);

    void b(Uri uri);

    void b();

    void a(String message);

    void a(Intent intent);

    CropParams c();
}
