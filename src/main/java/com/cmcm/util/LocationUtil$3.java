package com.cmcm.util;

import android.location.Location;

import com.cm.common.run.MainThreadHandler;

/**
 * Network listener. Unlike the GPS listener, it leaves other providers registered.
 */
final class LocationUtil$3 extends LocationUtil.MultipleLocationListener {
    final LocationUtil outer;

    LocationUtil$3(LocationUtil outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        if (location != null) {
            if (outer.lastCity != null) {
                double distance = LocationUtil.distanceMeters(location.getLatitude(),
                    location.getLongitude(), outer.lastCity.latitude, outer.lastCity.longitude);
                // Same rule as the GPS listener: while locationPending, a fix within 10 km of the
                // cached city is stored but not broadcast.
                if (outer.locationPending && distance >= 0 && distance * 1000 < 10000) {
                    outer.lastLocation = location;
                    return;
                }
            }
            outer.lastLocation = location;

            MainThreadHandler.post(new LocationUtil$4(outer, location));
        }

    }
}
