/*
 * Callbacks that the controller sends to the SDK. onConnected delivers the DekuControllerService
 * that the SDK then reports to, with extras that in the test carry dekuPlayVersion and the
 * dekuClientFeatureFlags bundle.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;

/** The callbacks that the controller sends to the SDK. */
public interface IDekuControllerCallback extends IInterface {
    void onConnected(DekuControllerService dekuControllerService, Bundle bundle);

    void onError(int errorCode);

    void onBundleReceived(Bundle bundle);

    void onStopCapture(Bundle bundle);

    void onPlayTreatmentInfo(int treatmentState);

    void onSidekickRendered(boolean rendered);

    void onRegisterGameStateListener(GameStateListenerProxy gameStateListener, String sessionId, Bundle bundle);

    void onUnregisterGameStateListener(GameStateListenerProxy gameStateListener, String sessionId);
}
