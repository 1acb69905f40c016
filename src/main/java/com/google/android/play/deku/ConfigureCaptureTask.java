/*
 * Runnable that hands a capture configuration bundle from the controller callback to the lifecycle
 * manager's ScreenCaptureManager. When there is no capture manager or capture is unsupported, the
 * bundle is dropped without any report.
 */
package com.google.android.play.deku;

import android.os.Bundle;

public final class ConfigureCaptureTask implements Runnable {
    public final DekuControllerCallback callback;
    public final Bundle bundle;

    public ConfigureCaptureTask(DekuControllerCallback callback, Bundle bundle) {
        this.callback = callback;
        this.bundle = bundle;
    }

    /**
     * Applies a capture configuration bundle on API 33 and above only. Any failure is logged and
     * reported with code 9.
     */
    public final void run() {
        try {
            DekuLifecycleManager manager = callback.lifecycleManager;
            if (manager.screenCaptureManager != null && DekuLifecycleManager.isScreenCaptureSupported()) {
                manager.screenCaptureManager.configureCapture(bundle);
            }
        } catch (Throwable throwable) {
            android.util.Log.w("DekuLifecycleManager", "onConfigureCapture failed.", throwable);
            callback.lifecycleManager.logToServer(9, throwable);
        }
    }
}
