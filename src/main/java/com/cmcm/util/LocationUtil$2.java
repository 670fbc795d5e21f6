/*
 * GPS listener. For each non-null fix it first drops network updates if they are still registered,
 * then stores the fix as lastLocation and posts LocationUtil$4 to the main thread so registered
 * listeners are notified. The only exception is the pending rule below, which keeps the fix
 * without notifying anyone.
 */
package com.cmcm.util;

import android.location.Location;
import android.location.LocationManager;

import com.cm.common.run.MainThreadHandler;

final class LocationUtil$2 extends LocationUtil.MultipleLocationListener {
    final LocationUtil outer;

    LocationUtil$2(LocationUtil outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        if (location != null) {
            // Once GPS delivers a fix, network updates are no longer used. Removing "network" from
            // activeProviders also changes which provider getLastLocation queries.
            if (outer.activeProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                outer.locationManager.removeUpdates(outer.networkListener);
                outer.locationPending = false;
                outer.activeProviders.remove(LocationManager.NETWORK_PROVIDER);
            }
            if (outer.lastCity != null) {
                // distanceMeters returns kilometres because it divides by 1000, which is why the
                // test below multiplies by 1000 before comparing with 10000.
                double distance = LocationUtil.distanceMeters(location.getLatitude(),
                    location.getLongitude(), outer.lastCity.latitude, outer.lastCity.longitude);
                // While locationPending, a fix within 10 km of the cached city only updates
                // lastLocation and notifies nobody. Removing network updates above clears
                // locationPending, so that fix always notifies.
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
