package com.google.android.play.deku;

import android.os.Bundle;

public final class ConfigureCaptureTask implements Runnable {
    public final DekuControllerCallback a;
    public final Bundle b;

    public ConfigureCaptureTask(DekuControllerCallback callback, Bundle bundle) {
        this.a = callback;
        this.b = bundle;
    }

    /**
     * Applies a capture configuration bundle on API 33 and above only. Any failure is logged and
     * reported with code 9.
     */
    public final void run() {
        DekuControllerCallback dekuControllerCallback = this.a;
        Bundle bundle = this.b;
        try {
            DekuLifecycleManager manager = dekuControllerCallback.lifecycleManager;
            if (manager.screenCaptureManager != null && DekuLifecycleManager.isScreenCaptureSupported()) {
                manager.screenCaptureManager.configureCapture(bundle);
            }
        } catch (Throwable throwable) {
            android.util.Log.w("DekuLifecycleManager", "onConfigureCapture failed.", throwable);
            dekuControllerCallback.lifecycleManager.logToServer(9, throwable);
        }
    }
}
