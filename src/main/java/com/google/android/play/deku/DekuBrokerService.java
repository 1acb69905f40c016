/*
 * Binder interface with one call, connect, which passes the SDK's callback binder, its package
 * name and extras to the broker.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The broker service that hands the SDK its controller. */
public interface DekuBrokerService extends IInterface {
    void connect(IDekuControllerCallback callback, String packageName, Bundle bundle) throws RemoteException;
}
