/*
 * Runnable for three kinds of work on a shared target. Kind 1 reads window bounds and density from
 * a DekuLifecycleManager and sends updateLayout to its controller only when they differ from the
 * cached pair. Kind 0 attaches the layout listener to the resumed activity, and any other kind
 * polls the game state file of a GameStateManager. The kind fixes both the cast of target and the
 * branch, so a mismatched pair fails with ClassCastException when run.
 */
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Bundle;

import java.util.Objects;

public final class DebouncedDisplayChangeTask implements Runnable {
    private final int kind;
    public final Object target;

    /**
     * The getClass call only rejects a null manager early with a NullPointerException.
     */
    DebouncedDisplayChangeTask(DekuLifecycleManager dekuLifecycleManager, int kind, byte[] marker) {
        this.kind = kind;
        dekuLifecycleManager.getClass();
        this.target = dekuLifecycleManager;
    }

    /**
     * Nothing here ties target to kind: for kinds 0 and 1 it must be a DekuLifecycleManager, and
     * for any other kind a GameStateManager.
     */
    public DebouncedDisplayChangeTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 1 is the debounced bounds report and kind 0 attaches the layout listener. Any other
     * kind treats the target as GameStateManager.
     */
    public final void run() {
        DekuControllerService dekuControllerService;
        switch (this.kind) {
            case 1:
                Rect windowBounds;
                int densityDpi;
                DekuLifecycleManager manager = (DekuLifecycleManager) this.target;
                // State is read and the cache updated under the manager's lock, but the remote
                // call runs outside it so the lock is not held during IPC.
                synchronized (manager) {
                    // These are reset before reading, so a throw from getWindowBounds or
                    // getDensityDpi leaves the service null and nothing is sent.
                    dekuControllerService = null;
                    densityDpi = -1;
                    windowBounds = null;
                    try {
                        windowBounds = manager.getWindowBounds();
                        densityDpi = manager.getDensityDpi();
                        // Null bounds or a density of -1 count as unreadable, and a missing
                        // controller service also skips the report.
                        if (manager.iDekuControllerService != null
                                && windowBounds != null
                                && densityDpi != -1) {
                            // Unchanged bounds and density send nothing. The cache is updated
                            // before the call, so a failed call does not resend the same values.
                            if (!Objects.equals(windowBounds, manager.currentWindowBounds)
                                    || densityDpi != manager.currentDensityDpi) {
                                manager.currentWindowBounds = windowBounds;
                                manager.currentDensityDpi = densityDpi;
                                // Example: cached bounds equal to the new ones but a cached
                                // density of 420 against a new 480 still sends, since either
                                // difference is enough.
                                dekuControllerService =
                                        manager.iDekuControllerService;
                            }
                        }
                    } catch (Throwable throwable) {
                        android.util.Log.w(
                                "DekuLifecycleManager",
                                "SDK debounced onDisplayChanged failed to read state.",
                                throwable);
                    }
                }
                // This is non-null only when a change was cached under the lock, and the call uses
                // the service reference read there even if the field changes meanwhile.
                if (dekuControllerService != null) {
                    try {
                        dekuControllerService.updateLayout(windowBounds, densityDpi, Bundle.EMPTY);
                        return;
                    } catch (Throwable throwable) {
                        android.util.Log.w("DekuLifecycleManager", "SDK debounced onDisplayChanged failed.", throwable);
                        // logToServer reads the controller field, so it takes the manager's lock
                        // again.
                        synchronized (manager) {
                            manager.logToServer(12, throwable);
                            return;
                        }
                    }
                }
                return;
            case 0:
                ((DekuLifecycleManager) this.target).attachLayoutChangeListenerToResumedActivity();
                return;
            default:
                GameStateManager.pollGameStateFile((GameStateManager) this.target);
                return;
        }
    }
}
