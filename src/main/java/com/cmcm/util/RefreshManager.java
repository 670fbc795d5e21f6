/*
 * Holds the settings and pending runnables of two refresh timers in a lazily created instance.
 * Intervals come from cloud config, each timer is enabled only when its interval is above zero,
 * and the cancel methods remove stored runnables from a shared main-thread handler;
 * StayRefreshTask and LeaveReturnRefreshTask read the enabled flags.
 */
package com.cmcm.util;

import android.os.Handler;
import android.os.Looper;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

public class RefreshManager {
	
    public boolean stayRefreshEnabled = true;
    public boolean leaveReturnRefreshEnabled = true;

    public long    lastRefreshTime   = -1;
    
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    public Handler handler           = new Handler(Looper.getMainLooper());
    
    public Runnable stayRefreshRunnable;
    public Runnable leaveReturnRefreshRunnable;
    
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * constructor tests it.
	 */
	public int stayRefreshIntervals = CloudConfigExtra.getIntValue(Integer.valueOf(2), "home_refresh", "home_stay_refresh", 10);
	public int leaveReturnRefreshIntervals = 0;
    
    private RefreshManager() {
    	new StringBuilder("stayRefreshIntervals = ").append(stayRefreshIntervals);
    	LogUtils.log();
    	stayRefreshEnabled = stayRefreshIntervals > 0 ? true : false;
    	leaveReturnRefreshIntervals = CloudConfigExtra.getIntValue(Integer.valueOf(2), "home_refresh", "home_leave_return_refresh", 10);
    	new StringBuilder("leaveReturnRefreshIntervals = ").append(leaveReturnRefreshIntervals);
    	LogUtils.log();
    	leaveReturnRefreshEnabled = leaveReturnRefreshIntervals > 0 ? true : false;
    }

    private static RefreshManager instance;
    public static RefreshManager getInstance() {
        if(instance == null) {
            instance = new RefreshManager();
        }
        return instance;
    }
    
    /**
     * Besides removing pending posts, resets lastRefreshTime to -1, which cancelLeaveReturnRefresh
     * leaves untouched.
     */
    public final void cancelStayRefresh() {
    	if (stayRefreshRunnable != null) {
    		handler.removeCallbacks(stayRefreshRunnable);
    	}
		lastRefreshTime = -1;
    }
    
    public final void cancelLeaveReturnRefresh() {
    	if (leaveReturnRefreshRunnable != null) {
    		handler.removeCallbacks(leaveReturnRefreshRunnable);
    	}
    }
}
