/*
 * Receives the controller's callbacks, decoded by DekuControllerCallbackStub, and applies each one
 * to the shared DekuLifecycleManager. Every handler except onError holds the manager's monitor
 * while it touches the manager's fields, so callbacks that arrive on binder threads do not
 * interleave. Most handlers catch Throwable and only log it, and some also report it through
 * logToServer, so a failure never propagates out of the callback. Fields set before the failure
 * stay set. onConnected stores the controller service, then runs the resume and listener setup
 * that follow from it.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.util.Log;

import com.google.android.play.deku.config.DekuFeatureFlags;
import java.util.Objects;

final class DekuControllerCallback extends DekuControllerCallbackStub {
    final DekuLifecycleManager lifecycleManager;

    DekuControllerCallback(DekuLifecycleManager dekuLifecycleManager) {
        super();
        Objects.requireNonNull(dekuLifecycleManager);
        this.lifecycleManager = dekuLifecycleManager;
    }

    @Override
    public final void onBundleReceived(Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            // The capture configuration is not applied here. A ConfigureCaptureTask is posted to
            // the main thread handler and runs later, outside this lock.
            dekuLifecycleManager.mainThreadHandler.post(new ConfigureCaptureTask(this, bundle));
        }
    }

    @Override
    public final void onConnected(DekuControllerService dekuControllerService, Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                dekuLifecycleManager.iDekuControllerService = dekuControllerService;
                dekuLifecycleManager.connected = true;
                // An absent or empty bundle means no version was sent, so the version becomes -1
                // and the feature flags are cleared with null. For a bundle holding only
                // dekuPlayVersion=3, the version is 3 and getBundle returns null for the flags.
                if (bundle == null || bundle.isEmpty()) {
                    dekuLifecycleManager.dekuPlayVersion = -1;
                    DekuFeatureFlags.setFeatureFlagsBundle(null);
                } else {
                    dekuLifecycleManager.dekuPlayVersion = bundle.getInt("dekuPlayVersion", -1);
                    DekuFeatureFlags.setFeatureFlagsBundle(bundle.getBundle("dekuClientFeatureFlags"));
                }
                // These run only after the controller service, the connected flag and the version
                // are stored, so they see the new connection.
                dekuLifecycleManager.sendActivityResumed();
                dekuLifecycleManager.tryRegisterEnhancedLayoutChangeListener();
                Log.i("DekuLifecycleManager", String.format("Controller connected (Client version: %d; Play version: %d)", ParcelHelper.CLIENT_VERSION, dekuLifecycleManager.dekuPlayVersion));
            } catch (Throwable th) {
                Log.w("DekuLifecycleManager", "onConnected failed.", th);
            }
        }
    }

    @Override
    public final void onStopCapture(Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                // Stop requests are dropped when there is no capture manager or when
                // isScreenCaptureSupported() returns false.
                if (dekuLifecycleManager.screenCaptureManager != null && DekuLifecycleManager.isScreenCaptureSupported()) {
                    dekuLifecycleManager.screenCaptureManager.stopCapture(bundle);
                }
            } catch (Throwable th) {
                Log.w("DekuLifecycleManager", "onStopCapture failed.", th);
                dekuLifecycleManager.logToServer(10, th);
            }
        }
    }

    @Override
    public final void onError(int i) {
        // Runs without the manager's lock and ends the binding by calling unbind, whatever the
        // error code is.
        Log.w("DekuLifecycleManager", "Controller returned error ".concat(String.valueOf(i)));
        this.lifecycleManager.unbind();
    }

    @Override
    public final void onPlayTreatmentInfo(int i) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            Log.i("DekuLifecycleManager", "sendPlayTreatmentInfo() received");
            try {
                dekuLifecycleManager.sidekickExperimentInfoManager.setTreatmentState(i);
            } catch (Throwable th) {
                Log.w("DekuLifecycleManager", "sendPlayTreatmentInfo failed.", th);
            }
        }
    }

    @Override
    public final void onSidekickRendered(boolean z) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            Log.i("DekuLifecycleManager", "sendSidekickRenderedInfo() received");
            try {
                dekuLifecycleManager.sidekickExperimentInfoManager.setSidekickRendered(z);
            } catch (Throwable th) {
                Log.w("DekuLifecycleManager", "sendSidekickRenderedInfo failed.", th);
            }
        }
    }

    @Override
    public final void onRegisterGameStateListener(GameStateListenerProxy gameStateListener, String str, Bundle bundle) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                // A registration that arrives while activityInForeground is false is ignored and
                // is not kept for later.
                if (dekuLifecycleManager.gameStateManager != null && dekuLifecycleManager.activityInForeground) {
                    dekuLifecycleManager.gameStateManager.register(gameStateListener, str, bundle);
                }
            } catch (Throwable th) {
                dekuLifecycleManager.logToServer(13, th);
            }
        }
    }

    @Override
    public final void onUnregisterGameStateListener(GameStateListenerProxy gameStateListener, String str) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                // Unlike registration, unregistering does not check activityInForeground, so a
                // listener can be removed while the activity is in the background.
                if (dekuLifecycleManager.gameStateManager != null) {
                    dekuLifecycleManager.gameStateManager.unregister(gameStateListener, str);
                }
            } catch (Throwable th) {
                dekuLifecycleManager.logToServer(14, th);
            }
        }
    }
}
