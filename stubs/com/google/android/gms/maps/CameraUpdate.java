// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
