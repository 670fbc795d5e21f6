// Stand-in for Google Play services (com.google.android.gms; the served ads/auth/maps AARs do not fit this support-library
// build or these calls, and plus is not served): options of a native ad load.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
