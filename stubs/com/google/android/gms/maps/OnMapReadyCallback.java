// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
