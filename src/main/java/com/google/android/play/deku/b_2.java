package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Internal utilities for dealing with Android remoting.
public class b_2 implements IInterface {
    private final String b;
    private final IBinder a;

    protected b_2(IBinder remote, String descriptor) {
        this.a = remote;
        this.b = descriptor;
    }

    /**
     * Starts a request parcel headed by the interface descriptor. The caller must hand it to b,
     * which recycles it.
     */
    protected final Parcel a() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.b);
        return obtain;
    }

    @Override
    public final IBinder asBinder() {
        return this.a;
    }

    /**
     * One-way call: it does not wait and gets no reply. The parcel is recycled even when transact
     * throws.
     */
    protected final void b(int code, Parcel data) throws RemoteException {
        try {
            this.a.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
