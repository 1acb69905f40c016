/*
 * Binder interface that the SDK calls on the controller it receives in onConnected. Every call
 * ends with an extras Bundle and may throw RemoteException.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The controller service that the SDK reports to. */
public interface DekuControllerService extends IInterface {
    /**
     * This call carries no activity name argument, so any name has to travel inside the bundle.
     */
    void connectCallback(IBinder windowToken, Bundle bundle) throws RemoteException;

    void reportEvent(int code, String exceptionClass, String stackTrace, Bundle bundle) throws RemoteException;

    void updateFeatures(String activityName, Bundle bundle) throws RemoteException;

    void stopCapture(String activityName, Bundle bundle) throws RemoteException;

    void attachCallback(String activityName, IBinder windowToken, Bundle bundle) throws RemoteException;

    void startCapture(String activityName, Bundle bundle) throws RemoteException;

    void sendGameStateRequest(String activityName, Bundle bundle) throws RemoteException;

    void requestGameState(String activityName, Bundle bundle) throws RemoteException;

    /**
     * DebouncedDisplayChangeTask calls this only with non-null bounds and a density other than -1,
     * and only after either value changed.
     */
    void updateLayout(Rect windowBounds, int densityDpi, Bundle bundle) throws RemoteException;
}
