package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy for the broker service; each call becomes a parcel sent over the remote
 * binder.
 */
public final class DekuBrokerServiceProxy extends RemoteProxyBase implements DekuBrokerService {
    DekuBrokerServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.deku.protocol.IDekuBrokerService");
    }

    @Override
    public final void connect(IDekuControllerCallback iDekuControllerCallback, String str, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        // Transaction 1 carries, in order: callback binder, package name, client version,
        // bundle. The receiver must read them in the same order.
        obtainRequestParcel.writeStrongBinder(iDekuControllerCallback == null ? null : iDekuControllerCallback.asBinder());
        obtainRequestParcel.writeString(str);
        obtainRequestParcel.writeInt(ParcelHelper.CLIENT_VERSION);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(1, obtainRequestParcel);
    }
}
