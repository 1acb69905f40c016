/*
 * Client-side base for binder proxies: subclasses start a parcel headed by the descriptor, add
 * their arguments and send it one-way through transact.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Internal utilities for dealing with Android remoting.
public class RemoteProxyBase implements IInterface {
    /**
     * This must equal the descriptor that the receiving side enforces, or enforceInterface there
     * rejects the call.
     */
    private final String descriptor;
    private final IBinder remote;

    protected RemoteProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Starts a request parcel headed by the interface descriptor. The caller must hand it to transact,
     * which recycles it.
     */
    protected final Parcel obtainRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * One-way call: it does not wait and gets no reply. The parcel is recycled even when transact
     * throws.
     */
    protected final void transact(int code, Parcel data) throws RemoteException {
        try {
            // FLAG_ONEWAY with a null reply returns without waiting, so exceptions thrown by the
            // receiver do not come back here.
            this.remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
