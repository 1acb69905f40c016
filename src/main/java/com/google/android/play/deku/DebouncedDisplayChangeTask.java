package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;

import java.util.Objects;

public final class DebouncedDisplayChangeTask implements Runnable {
    private final int b;
    public final Object a;

    /**
     * The getClass call only rejects a null manager early with a NullPointerException.
     */
    DebouncedDisplayChangeTask(DekuLifecycleManager dekuLifecycleManager, int kind, byte[] marker) {
        this.b = kind;
        dekuLifecycleManager.getClass();
        this.a = dekuLifecycleManager;
    }

    public DebouncedDisplayChangeTask(Object target, int kind) {
        this.b = kind;
        this.a = target;
    }

    /**
     * Kind 1 is the debounced bounds report and kind 0 attaches the layout listener. Any other
     * kind treats the target as GameStateManager.
     */
    public final void run() {
        DekuControllerService dekuControllerService;
        switch (this.b) {
            case 1:
                Rect windowBounds;
                int i;
                Object obj = this.a;
                // State is read and the cache updated under the manager's lock, but the remote
                // call runs outside it so the lock is not held during IPC.
                synchronized (obj) {
                    dekuControllerService = null;
                    i = -1;
                    windowBounds = null;
                    try {
                        windowBounds = ((DekuLifecycleManager) obj).getWindowBounds();
                        i = ((DekuLifecycleManager) obj).getDensityDpi();
                        if (((DekuLifecycleManager) obj).iDekuControllerService != null
                                && windowBounds != null
                                && i != -1) {
                            // Unchanged bounds and density send nothing. The cache is updated
                            // before the call, so a failed call does not resend the same values.
                            if (!Objects.equals(windowBounds, ((DekuLifecycleManager) obj).currentWindowBounds)
                                    || i != ((DekuLifecycleManager) obj).currentDensityDpi) {
                                ((DekuLifecycleManager) obj).currentWindowBounds = windowBounds;
                                ((DekuLifecycleManager) obj).currentDensityDpi = i;
                                dekuControllerService =
                                        ((DekuLifecycleManager) obj).iDekuControllerService;
                            }
                        }
                    } catch (Throwable throwable) {
                        android.util.Log.w(
                                "DekuLifecycleManager",
                                "SDK debounced onDisplayChanged failed to read state.",
                                throwable);
                    }
                }
                if (dekuControllerService != null) {
                    try {
                        dekuControllerService.updateLayout(windowBounds, i, Bundle.EMPTY);
                        return;
                    } catch (Throwable throwable) {
                        android.util.Log.w("DekuLifecycleManager", "SDK debounced onDisplayChanged failed.", throwable);
                        // logToServer reads the controller field, so it takes the manager's lock
                        // again.
                        synchronized (obj) {
                            ((DekuLifecycleManager) obj).logToServer(12, throwable);
                            return;
                        }
                    }
                }
                return;
            case 0:
                ((DekuLifecycleManager) this.a).attachLayoutChangeListenerToResumedActivity();
                return;
            default:
                GameStateManager.pollGameStateFile((GameStateManager) this.a);
                return;
        }
    }
}
