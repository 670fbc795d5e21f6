/*
 * Reads the advertising ID and its limit-tracking flag from a bound service on a background thread
 * and stores them in the provider. It binds through AdvertisingIdProvider.bindAdService and turns
 * the binder into an interface with toAdInterface. It then queries the two values and writes them
 * into the provider only when an ID came back. The connection is unbound at the end in every case
 * where binding succeeded.
 */
package com.cmcm.dmc.sdk.report;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import com.cmcm.dmc.sdk.base.PackageUtils2;

class AdIdFetchTask implements Runnable {
    final AdvertisingIdProvider provider;
    final Context appContext;

    AdIdFetchTask(AdvertisingIdProvider provider, Context appContext) {
        this.provider = provider;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        // Nothing happens unless PackageUtils2 reports the services package as preinstalled;
        // bindAdService then makes its own installed-package check.
        if(PackageUtils2.isGmsPreinstalled(this.appContext)){
            AdIdServiceConnection adIdServiceConnection= AdvertisingIdProvider.bindAdService(this.appContext);
            if(adIdServiceConnection!=null){
                String advertiserId=null;
                boolean limitAdTracking=false;
                // Any exception here, including a failed cast or a failed remote call, is caught
                // and leaves the ID null, so the provider is not updated.
                try{
                    IBinder iBinder=adIdServiceConnection.getBinder();
                    AdIdService adIdService= (AdIdService)(AdvertisingIdProvider.toAdInterface(iBinder));
                    advertiserId=adIdService.getId();
                    limitAdTracking=adIdService.isLimitAdTrackingEnabled(false);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // An empty or missing ID leaves the provider's earlier values untouched, so a
                // later fetchAdvertisingId call can try again.
                if(!TextUtils.isEmpty(advertiserId)){
                    synchronized (provider.advertisingId){
                        provider.advertisingId=advertiserId;
                        provider.limitAdTracking=limitAdTracking;
                    }
                }
                // Unbinding runs whether or not the query succeeded; an IllegalArgumentException
                // from it is ignored.
                try{
                    appContext.unbindService(adIdServiceConnection);
                }catch (IllegalArgumentException e){

                }
            }
        }
    }
}
