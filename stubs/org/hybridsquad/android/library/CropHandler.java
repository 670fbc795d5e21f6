// Stand-in for the PhotoCropper library (org.hybridsquad.android.library, not served by any registry): the
// receiver of a crop: onPhotoCropped the cropped photo, onCompressed the compressed photo, onCancel cancelled,
// onFailed failed, handleIntent an intent to start for result (request code 127), getCropParams the params in use.
package org.hybridsquad.android.library;

import android.content.Intent;
import android.net.Uri;

public interface CropHandler {
    void onPhotoCropped(Uri uri);

    void onCompressed(Uri uri);

    void onCancel();

    void onFailed(String message);

    void handleIntent(Intent intent);

    CropParams getCropParams();
}
