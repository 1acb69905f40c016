/*
 * Receives the Android service binding events for the broker service and updates the shared
 * DekuLifecycleManager under its monitor where state changes together. When the service connects,
 * it resolves the broker interface and calls connect with the DekuControllerCallback, the app's
 * package name and an empty Bundle. A dead binding is unbound and then rebound until the attempt
 * limit is reached. A disconnect resets the connection without rebinding.
 */
package com.google.android.play.deku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

final class DekuServiceConnection implements ServiceConnection {
    final DekuLifecycleManager lifecycleManager;

    DekuServiceConnection(DekuLifecycleManager dekuLifecycleManager) {
        Objects.requireNonNull(dekuLifecycleManager);
        this.lifecycleManager = dekuLifecycleManager;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                dekuLifecycleManager.unbind();
                // Rebinding stops once bindAttempts reaches 5. Below that, each death leads to
                // unbind followed by a fresh bind.
                if (dekuLifecycleManager.bindAttempts >= 5) {
                    Log.w("DekuLifecycleManager", "Bind attempts exceeded, not rebinding.");
                } else {
                    dekuLifecycleManager.bind();
                }
            } catch (Throwable th) {
                Log.w("DekuLifecycleManager", "onBindingDied failed.", th);
            }
        }
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        // A service that returns no binder cannot be used, so the binding is released at once.
        this.lifecycleManager.unbind();
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                // isBound stays true even if the returned service resolves to null and the method
                // returns early.
                dekuLifecycleManager.isBound = true;
                dekuLifecycleManager.iDekuBrokerService = DekuBrokerServiceStub.asInterface(iBinder);
                if (dekuLifecycleManager.iDekuBrokerService == null) {
                    Log.w("DekuLifecycleManager", "Null service returned.");
                    return;
                }
                dekuLifecycleManager.iDekuBrokerService.connect(dekuLifecycleManager.dekuControllerCallback, dekuLifecycleManager.application.getPackageName(), Bundle.EMPTY);
            } catch (Throwable th) {
                Log.w("DekuLifecycleManager", "onServiceConnected failed.", th);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.lifecycleManager.resetConnection();
    }
}
