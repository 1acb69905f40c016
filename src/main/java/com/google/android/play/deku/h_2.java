package com.google.android.play.deku;

import android.os.Bundle;

public final class h_2 implements Runnable {
    public final i_2 a;
    public final Bundle b;

    public h_2(i_2 callback, Bundle bundle) {
        this.a = callback;
        this.b = bundle;
    }

    /**
     * Applies a capture configuration bundle on API 33 and above only. Any failure is logged and
     * reported with code 9.
     */
    public final void run() {
        i_2 dekuControllerCallback = this.a;
        Bundle bundle = this.b;
        try {
            DekuLifecycleManager manager = dekuControllerCallback.a;
            if (manager.screenCaptureManager != null && DekuLifecycleManager.isScreenCaptureSupported()) {
                manager.screenCaptureManager.g(bundle);
            }
        } catch (Throwable throwable) {
            android.util.Log.w("DekuLifecycleManager", "onConfigureCapture failed.", throwable);
            dekuControllerCallback.a.logToServer(9, throwable);
        }
    }
}
