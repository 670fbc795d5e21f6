/*
 * Acts as a client proxy over a raw binder. Each call writes the interface token and sends a
 * blocking transaction. It then rethrows any exception the service reported, reads the typed
 * result, and recycles both parcels.
 */
package com.cmcm.dmc.sdk.report;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls the advertising-id service over its binder (interface
 * com.google.android.gms.ads.identifier.internal.IAdvertisingIdService: call 1 getId, call 2
 * isLimitAdTrackingEnabled).
 */
public class AdIdProxy implements AdIdService {

    /**
     * The service checks this token against its own descriptor, so the text must match exactly.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final IBinder remote;

    public AdIdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public String getId() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Flag 0 makes the call synchronous, so the calling thread waits until the service
            // replies.
            remote.transact(1, data, reply, 0);
            // An exception the service wrote into the reply is rethrown here, before any result is
            // read.
            reply.readException();
            return reply.readString();
        } finally {
            // Recycling in finally returns both parcels to the pool even when the transaction
            // throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The boolean is sent as an int, 1 for true and 0 for false.
            data.writeInt(defaultValue ? 1 : 0);
            remote.transact(2, data, reply, 0);
            reply.readException();
            // Any nonzero int in the reply is read as true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
