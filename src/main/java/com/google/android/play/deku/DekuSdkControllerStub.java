/*
 * Base Binder that receives the controller's callbacks. onTransact checks the interface token on
 * ordinary codes and hands each code with its data parcel to handleTransaction, which a subclass
 * supplies.
 */
package com.google.android.play.deku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DekuSdkControllerStub extends Binder implements IInterface {

    protected DekuSdkControllerStub() {
        // Registers the descriptor that callers' interface tokens are checked against.
        attachInterface(this, "com.google.android.play.deku.protocol.IDekuSdkController");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses must override this. As written it throws a NullPointerException.
     */
    protected boolean handleTransaction(int code, Parcel parcel) {
        throw null;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above 0xFFFFFF are system transactions for Binder. If Binder does not handle one,
        // it still reaches handleTransaction. Lower codes must carry this descriptor.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // A token other than this descriptor makes enforceInterface throw SecurityException
            // before any argument is read.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // The reply parcel and flags are not passed on, so handlers cannot write results; the
        // returned boolean tells Binder whether the code was handled.
        return handleTransaction(code, data);
    }
}
