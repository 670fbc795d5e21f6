/*
 * Holds the process-wide advertising ID and limit-tracking flag, which start as the empty string
 * and false. fetchAdvertisingId starts an AdIdFetchTask thread while the ID is still empty. That
 * task uses bindAdService and toAdInterface to reach the ID service and writes both fields back
 * here. Until it completes, getAdvertisingId returns the empty string.
 */
package com.cmcm.dmc.sdk.report;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

public class AdvertisingIdProvider {
    private static AdvertisingIdProvider instance ;
    /**
     * Starts as "" rather than null; fetchAdvertisingId treats an empty value as not yet fetched.
     */
    String advertisingId="";
    boolean limitAdTracking=false;

    private AdvertisingIdProvider(){
    }

    /**
     * Returns null for a null binder. It prefers an in-process interface registered under the
     * service descriptor; otherwise it wraps the binder in an AdIdProxy.
     */
    public static IInterface toAdInterface(IBinder iBinder) {
        if(iBinder == null)
            return null;

        IInterface localIInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if((localIInterface != null) && (localIInterface instanceof AdIdService))
            return localIInterface;

        return new AdIdProxy(iBinder);
    }

    /**
     * Returns a connection only if the package checked here exists and bindService accepted the
     * request. A missing package, a refused bind or a SecurityException each give null. The caller
     * must unbind any connection returned.
     */
    static AdIdServiceConnection bindAdService(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        }catch (PackageManager.NameNotFoundException e){
            return null;
        }
        AdIdServiceConnection adIdServiceConnection = new AdIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try{
            if(context.bindService(intent,adIdServiceConnection,Context.BIND_AUTO_CREATE)){
                return adIdServiceConnection;
            }else{
                return null;
            }
        }catch(SecurityException localSecurityException){

        }
        return null;
    }

    public static AdvertisingIdProvider getInstance(){
        if(instance==null ){
            instance=new AdvertisingIdProvider();
        }
        return instance;
    }

    /**
     * 获取ad id,如果未获取到，则返回空字符串
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    /**
     * Each call made while the ID is empty starts a new thread, so calls before the first fetch
     * finishes start one task each.
     */
    public void fetchAdvertisingId(Context context){
        if(TextUtils.isEmpty(advertisingId)){
            Thread thread=new Thread(new AdIdFetchTask(this,context));
            thread.start();
        }
    }

    public boolean getLimitAdTracking(){
        return limitAdTracking;
    }
}
