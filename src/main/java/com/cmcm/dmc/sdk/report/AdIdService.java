package com.cmcm.dmc.sdk.report;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Google Play services' advertising-id service, as its binder interface offers it.
 */
public interface AdIdService extends IInterface {

    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException;
}
