/*
 * Main-thread task that hands one location to every registered LocationChangeListener, walking the
 * list from the last entry to the first.
 */
package com.cmcm.util;

import android.location.Location;

final class LocationUtil$4 implements Runnable {
    final LocationUtil outer;
    final Location location;

    LocationUtil$4(LocationUtil outer, Location location) {
        this.outer = outer;
        this.location = location;
    }

    @Override
    public final void run() {
        if (location != null) {
            if (outer.listeners == null || outer.listeners.size() <= 0) {
                return;
            }
            // Walking backwards lets a listener remove itself during its callback without any
            // remaining listener being skipped.
            for (int i = outer.listeners.size() - 1; i >= 0; i--) {
                LocationUtil.LocationChangeListener listener = outer.listeners.get(i);
                listener.onLocationChanged(location);
            }
        }
    }
}
