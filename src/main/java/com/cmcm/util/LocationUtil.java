/*
 * Singleton that registers GPS and network location listeners, keeps the latest fix, broadcasts
 * fixes to LocationChangeListeners on the main thread, and turns coordinates into a cached
 * "country,city" string. requestLocationUpdates fills activeProviders, which getLastLocation and
 * getLocationStatus read later. The listeners LocationUtil$2 and $3 update lastLocation, lastCity
 * and locationPending, all shared on this instance. reportRunnable, while the user is logged in,
 * sends the last location through LocationUtil$5 and reschedules itself.
 */
package com.cmcm.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Location utils
 */
public class LocationUtil {
    /**
     * Called on the main thread through LocationUtil$4 for each fix that is broadcast.
     */
    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }

    /**
     * Supplies empty status and provider callbacks so that subclasses only implement
     * onLocationChanged. Because it is an inner class, subclasses build it with outer.super().
     */
    public abstract class MultipleLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Cache of the last successful geocode. reverseGeocode writes it only when both country and
     * city are non-empty.
     */
    public class CatchCounAndCity {
        public double latitude;
        public double longitude;
        public String address = "";
    }

    String tag = "LocationUtil";
    /**
     * 10 × 60 × 1000 = 600000 ms, or ten minutes. This serves both as the report period and as the
     * minimum time between provider updates.
     */
    private final long reportIntervalMs = 10 * 60 * 1000;
    /**
     * Used in metres, both as the minimum movement between provider updates and as the reuse
     * radius in reverseGeocode.
     */
    private final int updateDistance = 10000;
    private final int updateInterval = 10000;

    /**
     * Created when the class is first used. The constructor reads
     * BloodEyeApplication.getInstance(), so that instance must already exist by then.
     */
    private static LocationUtil instance = new LocationUtil();

    private Context appContext;
    LocationManager locationManager;
    Location lastLocation = null;
    private boolean locationAcquired = false;
    private boolean isRequesting = false;
    public boolean locationPending = false;
    private boolean providersRegistered = false;
    private Runnable reportRunnable = new Runnable() {
        @Override
        public final void run() {
            // This flag is set on every run. The task reschedules itself only while the user is
            // logged in, so after logout the cycle stops until something posts it again.
            locationAcquired = true;
            if (AccountManager.getInstance().isLoggedIn()) {
                Location location = LocationUtil.getInstance().getLastLocation();
                if (AccountManager.getInstance().isLoggedIn()) {
                    new LocationUtil$5(LocationUtil.this, location, "reportRunable").start();
                }
                MainThreadHandler.postDelayed(LocationUtil.this.reportRunnable, reportIntervalMs);
            }
        }
    };

    private LocationListener gpsListener = new LocationUtil$2(this);

    LocationListener networkListener = new LocationUtil$3(this);

    List<String> activeProviders = new ArrayList<String>();

    CatchCounAndCity lastCity;

    public ArrayList<LocationChangeListener> listeners = new ArrayList<LocationChangeListener>();

    public static LocationUtil getInstance() {
        return instance;
    }

    private LocationUtil() {
        appContext = BloodEyeApplication.getInstance();
        locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public final void requestLocationUpdates() {
        synchronized (this) {
            // Cleared on every call, so the list holds only the providers registered by this call,
            // and it stays empty when permission is missing.
            activeProviders.clear();
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Only enabled providers are returned, and their order sets the priority
            // getLastLocation uses. Providers other than GPS and network are ignored.
            List<String> providers = locationManager.getProviders(true);
            if (providers != null) {
                for (String provider : providers) {
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        activeProviders.add(LocationManager.GPS_PROVIDER);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, reportIntervalMs,
                            updateDistance, gpsListener);
                        providersRegistered = true;
                    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        activeProviders.add(LocationManager.NETWORK_PROVIDER);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, reportIntervalMs,
                            updateDistance, networkListener);
                        providersRegistered = true;
                    }
                }
            }
        }
    }

    public final Location getLastLocation() {
        Location networkLocation = null;
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return lastLocation;
        }
        synchronized (this) {
            // The first registered provider is preferred, and the second is asked only when the
            // first has no last-known fix.
            if (activeProviders.size() > 1) {
                networkLocation = locationManager.getLastKnownLocation(activeProviders.get(0));
                if (networkLocation == null) {
                    networkLocation = locationManager.getLastKnownLocation(activeProviders.get(1));
                    new StringBuilder("getLocationSync frome:").append(activeProviders.get(1));
                } else {
                    new StringBuilder("getLocationSync frome:").append(activeProviders.get(0));
                }
            } else if (activeProviders.size() == 1) {
                networkLocation = locationManager.getLastKnownLocation(activeProviders.get(0));
                new StringBuilder("getLocationSync frome:").append(activeProviders.get(0));
            }
            // With no fix from any provider, updates are registered again and the cached
            // lastLocation is returned, which may be null.
            if (networkLocation == null) {
                requestLocationUpdates();
                return lastLocation;
            }
            lastLocation = networkLocation;
            return networkLocation;
        }
    }

    /**
     * Returns 3 when no provider is enabled or none is registered, 2 when permission is missing,
     * and 0 otherwise. Without permission, requestLocationUpdates leaves activeProviders empty, so
     * 2 is returned only when permission was lost after providers were registered.
     */
    public final int getLocationStatus() {
        if (!isAnyProviderEnabled() || activeProviders.size() <= 0) {
            return 3;
        }
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return 2;
        }
        return 0;
    }

    private static boolean isAnyProviderEnabled() {
        LocationManager lm = (LocationManager)BloodEyeApplication.getInstance().getSystemService(Context
            .LOCATION_SERVICE);
        boolean isGPSenabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkenabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPSenabled || isNetworkenabled ? true : false;
    }

    public final String reverseGeocode(double latitude, double longitude) {
        if (lastCity != null) {
            double distance = distanceMeters(latitude, longitude, lastCity.latitude, lastCity.longitude);
            // Reuses the cached address when the new point is below updateDistance metres
            // away.
            if (distance >= 0 && distance * 1000 < updateDistance) {
                return lastCity.address;
            }
        }
        String address = "";
        String country = "";
        String city = "";
        try {
            Geocoder gCoder = new Geocoder(appContext);
            // Asks for up to 10 addresses, and later entries overwrite earlier ones. A non-empty
            // country name always replaces the country, and a non-empty admin area always replaces
            // the city. The locale fallback and the locality are used only while country or city
            // is still empty.
            List<Address> addressList = gCoder.getFromLocation(latitude, longitude, 10);
            if (addressList != null && addressList.size() > 0) {
                for (int i = 0; i < addressList.size(); i++) {
                    Address mAddress = addressList.get(i);
                    if (mAddress.getCountryName() != null &&
                        !TextUtils.isEmpty((mAddress.getCountryName()))) {
                        country = mAddress.getCountryName();
                    } else if (TextUtils.isEmpty(country)) {
                        // Locale.getCountry yields a country code rather than a name.
                        country = mAddress.getLocale().getCountry();
                    }
                    if (!TextUtils.isEmpty(mAddress.getAdminArea())) {
                        city = mAddress.getAdminArea();
                    } else if (TextUtils.isEmpty(city) && !TextUtils.isEmpty(mAddress.getLocality())) {
                        city = mAddress.getLocality();
                    }
                }
            }
            if (country == null) {
                country = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup returns an empty string and leaves lastCity unchanged.
            return "";
        }
        if (city == null) {
            city = "";
        }
        // Gives, for example, "India,Karnataka". With no city found the result is "India,", which
        // is returned but not cached.
        address = country + "," + city;
        if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(city)) {
            if (lastCity == null) {
                lastCity = new CatchCounAndCity();
            }
            lastCity.latitude = latitude;
            lastCity.longitude = longitude;
            lastCity.address = address;
        }
        return address;
    }

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Haversine distance on a sphere of radius 6378137 m, returned in kilometres. Two points 0.1°
     * of latitude apart on the same meridian span 0.0017453 rad × 6378137 ≈ 11131.95 m, which
     * gives 11.13.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double radLng1 = toRadians(lng1);
        double radLng2 = toRadians(lng2);
        double deltaLat = toRadians(lat1) - toRadians(lat2);
        double a = Math.pow(Math.sin(deltaLat / 2), 2) +
            Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.pow(Math.sin((radLng1 - radLng2) / 2), 2);
        double distance = 2 * Math.asin(Math.sqrt(a)) * EARTH_RADIUS / 1000;

        // Whole-kilometre results are returned as they are. All others are rounded to two
        // decimals, a resolution of 10 m.
        if (Math.round(distance) - distance == 0) {
            return (double)Math.round(distance);
        } else {
            distance = ((double)Math.round(distance * 100)) / 100;
            return distance;
        }
    }

    private static double toRadians(double d) {
        return d * Math.PI / 180;
    }
}
