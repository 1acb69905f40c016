/*
 * Turns a binder for the broker interface into a DekuBrokerService. A null binder gives null, and
 * an object in the same process that already implements the interface is returned directly. Any
 * other binder is wrapped in a DekuBrokerServiceProxy, which marshals the calls.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;

public abstract class DekuBrokerServiceStub extends DekuSdkControllerStub implements DekuBrokerService {
    public static DekuBrokerService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuBrokerService");
        if (queryLocalInterface instanceof DekuBrokerService) {
            return (DekuBrokerService) queryLocalInterface;
        }
        return new DekuBrokerServiceProxy(iBinder);
    }
}
