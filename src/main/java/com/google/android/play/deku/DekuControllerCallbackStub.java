/*
 * Decodes incoming callback transactions from the controller and dispatches each one to the
 * abstract callback methods, which DekuControllerCallback implements. Each case reads the parcel's
 * fields in exactly the order the sender wrote them and calls ParcelHelper.finishRead. Only then
 * does it invoke the handler, so handlers always get fully decoded arguments. Binder arguments are
 * resolved the same way as in DekuBrokerServiceStub.asInterface. Codes 1 to 8 map to connected,
 * error, bundle received, stop capture, treatment info, sidekick rendered, register listener and
 * unregister listener.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class DekuControllerCallbackStub extends DekuSdkControllerStub implements IDekuControllerCallback {
    /** Dispatches an incoming binder transaction code to the matching callback method. */
    @Override
    protected final boolean handleTransaction(int code, Parcel parcel) {
        DekuControllerService dekuControllerService;
        switch (code) {
            case 1:
                // Code 1 carries the controller binder followed by a Bundle. A null binder leads
                // to a null controller service being passed to onConnected.
                IBinder readStrongBinder = parcel.readStrongBinder();
                if (readStrongBinder != null) {
                    // In the same process the binder already is a DekuControllerService and is
                    // used directly. Otherwise it is wrapped in a DekuServiceControllerProxy for
                    // outgoing calls.
                    IInterface queryLocalInterface4 = readStrongBinder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuServiceController");
                    if (queryLocalInterface4 instanceof DekuControllerService) {
                        dekuControllerService = (DekuControllerService) queryLocalInterface4;
                    } else {
                        dekuControllerService = new DekuServiceControllerProxy(readStrongBinder);
                    }
                } else {
                    dekuControllerService = null;
                }
                Bundle bundle = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onConnected(dekuControllerService, bundle);
                return true;
            case 2:
                int errorCode = parcel.readInt();
                // Code 2 ends with a Bundle that is read and dropped, so only the error int
                // reaches onError. Codes 5, 6 and 8 drop their trailing Bundle the same way.
                ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onError(errorCode);
                return true;
            case 3:
                Bundle captureConfig = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onBundleReceived(captureConfig);
                return true;
            case 4:
                Bundle stopRequest = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onStopCapture(stopRequest);
                return true;
            case 5:
                int treatmentState = parcel.readInt();
                ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onPlayTreatmentInfo(treatmentState);
                return true;
            case 6:
                // The boolean travels as an int: 0 is false, and any other value, such as 1 or -1,
                // is true.
                boolean rendered = parcel.readInt() != 0;
                ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onSidekickRendered(rendered);
                return true;
            case 7:
                IBinder readStrongBinder2 = parcel.readStrongBinder();
                GameStateListenerProxy gameStateListener2;
                // A null listener binder gives a null GameStateListenerProxy, which is passed on
                // to the handler as it is.
                if (readStrongBinder2 == null) {
                    gameStateListener2 = null;
                } else {
                    IInterface queryLocalInterface5 = readStrongBinder2.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                    if (queryLocalInterface5 instanceof GameStateListenerProxy) {
                        gameStateListener2 = (GameStateListenerProxy) queryLocalInterface5;
                    } else {
                        gameStateListener2 = new GameStateListenerProxy(readStrongBinder2);
                    }
                }
                // The session id follows the listener binder and comes before the listener
                // configuration Bundle.
                String sessionId = parcel.readString();
                Bundle listenerConfig = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onRegisterGameStateListener(gameStateListener2, sessionId, listenerConfig);
                return true;
            case 8:
                IBinder readStrongBinder3 = parcel.readStrongBinder();
                GameStateListenerProxy gameStateListener3;
                if (readStrongBinder3 == null) {
                    gameStateListener3 = null;
                } else {
                    IInterface queryLocalInterface6 = readStrongBinder3.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                    if (queryLocalInterface6 instanceof GameStateListenerProxy) {
                        gameStateListener3 = (GameStateListenerProxy) queryLocalInterface6;
                    } else {
                        gameStateListener3 = new GameStateListenerProxy(readStrongBinder3);
                    }
                }
                String unregisterSessionId = parcel.readString();
                ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
                ParcelHelper.finishRead(parcel);
                onUnregisterGameStateListener(gameStateListener3, unregisterSessionId);
                return true;
            // Unknown codes return false, which reports the transaction as not handled by this
            // class.
            default:
                return false;
        }
    }
}
