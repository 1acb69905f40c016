/*
 * Sends game state updates to a remote listener. onGameStateChanged writes the session id and then
 * the Bundle, and sends them as transaction 1 of the listener interface. A RemoteException goes to
 * the caller.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class GameStateListenerProxy extends RemoteProxyBase implements IInterface {
    GameStateListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.deku.protocol.IGameStateListener");
    }

    public final void onGameStateChanged(String str, Bundle bundle) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        obtainRequestParcel.writeString(str);
        ParcelHelper.writeParcelable(obtainRequestParcel, bundle);
        transact(1, obtainRequestParcel);
    }
}
