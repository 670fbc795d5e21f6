/*
 * Background thread that turns a location into a "country,city" string and queues a
 * LocationReportMessage with the coordinates and address on HttpManager. The attached callback
 * ignores its result.
 */
package com.cmcm.util;

import android.location.Location;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.model.LoginManager;

final class LocationUtil$5 extends Thread {
    final LocationUtil outer;
    final Location location;
    final String source;

    LocationUtil$5(LocationUtil outer, Location location, String source) {
        super();
        this.outer = outer;
        this.location = location;
        this.source = source;
    }

    @Override
    public final void run() {
        String address = "";
        // With a null location the report is still sent, with 404 for both coordinates and an
        // empty address.
        double latitude = 404;
        double longitude = 404;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The geocoder lookup can block on I/O, which this thread keeps off the main thread.
            address = outer.reverseGeocode(latitude, longitude);
        }
        AsyncActionCallback callback = new AsyncActionCallback() {
            @Override
            public final void onResult(final int resultCode, final Object data) {}
        };
        boolean conflict = CommonConflict.hasConflictA;
        new StringBuilder().append(source).append("    address:").append(address).append("\n ").append(latitude).append("\n ").append(longitude);
        LoginManager.LocationReportMessage message = new LoginManager.LocationReportMessage(latitude, longitude, address, callback);
        HttpManager.getInstance().add(message);
    }
}
