/*
 * Reports the device location to the server each time it changes while a user is logged in.
 * reportLocation starts updates on the shared LocationUtil, builds a listener, runs the
 * RuntimeCheck UI-thread check and adds the listener to LocationUtil's listener list. Each change
 * starts a thread that reverse-geocodes the coordinates and queues a LocationReportMessage on
 * HttpManager. That message's callback sets locationPending on the same LocationUtil.
 */
package com.cmcm.user.login.presenter;

import android.location.Location;

import com.cm.common.http.HttpManager;
import com.cm.crash.RuntimeCheck;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.util.LocationUtil;

/**
 * Location Data报告
 */

public class LocationReportPresenter {
    /**
     * 获取当前位置，并且每次变更上报给服务器
     */
    public static void reportLocation() {
        LocationUtil.getInstance().requestLocationUpdates();
        LocationUtil.LocationChangeListener listener = new LocationUtil.LocationChangeListener() {
            @Override
            public void onLocationChanged(final Location location) {
                // Changes that arrive while logged out are dropped, not kept for later.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    return;
                }

                // Each change gets its own thread, so reverse geocoding and building the request
                // run off the listener's calling thread.
                new Thread(){
                    @Override
                    public void run() {
                        AsyncActionCallback callback = new AsyncActionCallback() {
                            @Override
                            public void onResult(int action, Object obj) {
                                // Set on every result, whatever the action code is.
                                LocationUtil.getInstance().locationPending = true;
                            }
                        };

                        // 拿不到位置时用404表示无效坐标
                        double latitude = 404;
                        double longitude = 404;
                        String locationName = "";
                        // A null location still sends a report, carrying the default coordinates
                        // above and an empty place name.
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            locationName = LocationUtil.getInstance().reverseGeocode(latitude, longitude);
                        }
                            LoginManager.LocationReportMessage msg = new LoginManager.LocationReportMessage(latitude, longitude, locationName, callback);
                            HttpManager.getInstance().add(msg);
                    }
                }.start();
            }
        };
        LocationUtil util = LocationUtil.getInstance();
        RuntimeCheck.assertUiThread();
        // Every call adds another listener, so each location change is reported once per call
        // made.
        util.listeners.add(listener);
    }
}
