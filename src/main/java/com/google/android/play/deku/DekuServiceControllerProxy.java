/*
 * Client-side stub for the controller service. Each method writes its arguments into a request
 * parcel from obtainRequestParcel and sends it with transact under a fixed code. The codes are 1
 * connectCallback, 2 reportEvent, 3 updateFeatures, 4 stopCapture, 5 attachCallback, 6
 * startCapture, 7 sendGameStateRequest, 8 requestGameState and 9 updateLayout. The write order in
 * each method must match the order in which the remote side reads, so reordering writes or
 * changing a code breaks the call. A RemoteException from the transport is passed on to the
 * caller.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DekuServiceControllerProxy extends RemoteProxyBase implements DekuControllerService {
    DekuServiceControllerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.deku.protocol.IDekuServiceController");
    }

    @Override
    public final void reportEvent(int i, String str, String str2, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        // The arguments go on the wire in signature order: the int, then the two strings, then the
        // Bundle.
        obtainRequestParcel.writeInt(i);
        obtainRequestParcel.writeString(str);
        obtainRequestParcel.writeString(str2);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(2, obtainRequestParcel);
    }

    @Override
    public final void updateFeatures(String str, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(3, obtainRequestParcel);
    }

    @Override
    public final void requestGameState(String str, Bundle bundle) throws RemoteException {
        // requestGameState and sendGameStateRequest write the same string and Bundle layout and
        // differ only in their code, 8 here and 7 there.
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(8, obtainRequestParcel);
    }

    @Override
    public final void startCapture(String str, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(6, obtainRequestParcel);
    }

    @Override
    public final void attachCallback(String str, IBinder iBinder, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        // Here the raw binder sits between the string and the Bundle, unlike connectCallback,
        // where it comes first.
        obtainRequestParcel.writeStrongBinder(iBinder);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(5, obtainRequestParcel);
    }

    @Override
    public final void stopCapture(String str, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(4, obtainRequestParcel);
    }

    @Override
    public final void sendGameStateRequest(String str, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(7, obtainRequestParcel);
    }

    @Override
    public final void updateLayout(Rect rect, int i, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        // The Rect goes through ParcelHelper.writeParcelable like the Bundles do, ahead of the int
        // and the Bundle.
        ParcelHelper.writeParcelable(obtainRequestParcel, rect);
        obtainRequestParcel.writeInt(i);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(9, obtainRequestParcel);
    }

    @Override
    public final void connectCallback(IBinder iBinder, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeStrongBinder(iBinder);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(1, obtainRequestParcel);
    }
}
