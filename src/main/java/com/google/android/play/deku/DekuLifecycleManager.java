/*
 * Watches the host app's activity lifecycle and display changes and forwards them to a controller
 * service reached by binding to an action in the com.android.vending package. The first resumed
 * activity triggers the bind. Each resume posts a task to the decor view. That task records the
 * activity and its window token, then sends either an attach or a connect callback carrying window
 * bounds and density. All shared state is guarded by the instance lock: the foreground flag, the
 * current activity and the service references. Layout changes are debounced on a main-looper
 * handler. Callers must run initialize to register the callbacks, the display listener and the URI
 * matcher entry.
 */
package com.google.android.play.deku;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.google.android.play.deku.config.DekuFeatureFlags;
import com.google.android.play.deku.screencapture.ScreenCaptureManager;

/**
 * Registered with the Application for activity callbacks and with DisplayManager for display
 * events, both delivered on the main thread.
 */
public class DekuLifecycleManager implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {

    /**
     * Main-looper handler that carries the debounced layout task, the listener re-attach task and
     * the display listener callbacks.
     */
    Handler mainThreadHandler;
    private static final int EXPERIMENT_INFO_URI = 1;

    public static final String PATH_EXPERIMENT_DATA = "sidekickexperimentdata";

    private static final String TAG = "DekuLifecycleManager";

    public static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";

    private static final int MAX_BIND_ATTEMPTS = 5;

    /**
     * Layout changes closer together than this collapse into one run of the bounds task.
     */
    private static final long WINDOW_SIZE_CHANGE_DEBOUNCE_MS = 200L;

    /**
     * Static, so it is shared by all instances; until initialize adds the entry, every match
     * returns NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    final DekuControllerCallback dekuControllerCallback = new DekuControllerCallback(this);
    private final ServiceConnection dekuConnection = new DekuServiceConnection(this);
    /**
     * Taken from the decor view in the posted resume task; sent with every attach or connect
     * callback.
     */
    private IBinder windowToken = null;
    /**
     * Set only inside the posted resume task and cleared when that same instance stops; window
     * bounds, density and display id are all read from it.
     */
    private Activity activity = null;
    /**
     * Set at resume and cleared when that exact instance pauses; posted tasks compare against it
     * to detect that a newer activity took over.
     */
    private Activity currentResumedActivity = null;
    private String lastResumedActivityName = null;
    boolean activityInForeground = false;
    DekuBrokerService iDekuBrokerService = null;
    DekuControllerService iDekuControllerService = null;
    boolean isBound = false;
    boolean connected = false;
    /**
     * Zero means bind has never been tried, which is the signal for the first resume to bind.
     */
    int bindAttempts = 0;
    /**
     * A positive value selects the attachCallback path in sendActivityResumed; otherwise
     * connectCallback is used.
     */
    int dekuPlayVersion = -1;
    final Application application;
    ScreenCaptureManager screenCaptureManager;
    GameStateManager gameStateManager;
    final SidekickExperimentInfoDbHelper sidekickExperimentInfoManager;
    private final DisplayManager displayManager;
    /**
     * Baseline bounds and density recorded when the listener is attached; null and -1 mean
     * unknown.
     */
    Rect currentWindowBounds = null;
    int currentDensityDpi = -1;
    /**
     * One shared instance, so removeCallbacks can cancel a pending run before it is reposted.
     */
    private final Runnable windowBoundsChangedRunnable =
            new DebouncedDisplayChangeTask(this, 1);
    private final View.OnLayoutChangeListener layoutChangeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only a change in the view's edges counts; a relayout that keeps all four edges
                // the same does nothing.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // Cancelling the pending run and then reposting restarts the timer. Changes at
                    // 0, 50 and 120 ms give a single run at 320 ms.
                    mainThreadHandler.removeCallbacks(windowBoundsChangedRunnable);
                    mainThreadHandler.postDelayed(windowBoundsChangedRunnable,
                            WINDOW_SIZE_CHANGE_DEBOUNCE_MS);
                }
            };

    public DekuLifecycleManager(Context context) {
        // Always works with the application context, so the manager does not hold on to the
        // context it was given.
        this((Application) context.getApplicationContext());
    }

    /**
     * Adds a layout-change listener on API 30+ when the feature flag is on and records the current window
     * bounds and density. Otherwise this is a no-op.
     */
    private void attachLayoutChangeListenerIfNeeded(Window window) {
        // getCurrentWindowMetrics and Activity.getDisplay, used for the baseline, need API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        if (!DekuFeatureFlags.isFeatureEnabled("enableSdkEnhancedWindowBoundsTracking", false)) {
            return;
        }
        try {
            // Removing first keeps repeated attaches from registering the same listener twice.
            window.getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
            window.getDecorView().addOnLayoutChangeListener(layoutChangeListener);
            currentWindowBounds = getWindowBounds();
            currentDensityDpi = getDensityDpi();
        } catch (Throwable t) {
            Log.w(TAG, "Failed to attach layout change listener.", t);
        }
    }

    final synchronized void bind() {
        try {
            // Incremented before binding, so even a failed bind counts and later resumes will not
            // retry it.
            bindAttempts++;
            Intent intent = new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE");
            intent.setPackage("com.android.vending");
            // The bind result is ignored; isBound and connected are left for the service
            // connection callbacks to update.
            application.bindService(intent, dekuConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.w(TAG, "bind failed.", t);
        }
    }

    final synchronized int getDensityDpi() {
        try {
            // -1 is the shared "unknown" value; onDisplayChanged and sendActivityResumed both skip
            // density when they see it.
            if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return -1;
            }
            Display display = activity.getDisplay();
            if (display == null) {
                return -1;
            }
            // A display context gives the density of the activity's own display rather than that
            // of the application resources.
            return activity.createDisplayContext(display).getResources().getDisplayMetrics().densityDpi;
        } catch (Throwable t) {
            Log.w(TAG, "getDensityDpi failed.", t);
            return -1;
        }
    }

    private synchronized int getDisplayId() {
        try {
            if (activity == null || activity.getWindow() == null) {
                return -1;
            }
            // If the decor view is not attached, getDisplay can yield null; the resulting
            // exception is caught and -1 returned.
            return activity.getWindow().getDecorView().getDisplay().getDisplayId();
        } catch (Throwable t) {
            Log.w(TAG, "getDisplayId failed.", t);
            return -1;
        }
    }

    final synchronized Rect getWindowBounds() {
        try {
            if (activity == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return null;
            }
            // Bounds of the whole activity window in pixels, as reported by the window manager.
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        } catch (Throwable t) {
            Log.w(TAG, "getWindowBounds failed.", t);
            return null;
        }
    }

    /** Whether screen capture is supported on the current Android version. */
    static boolean isScreenCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Clears the flags, both service references and the feature flags bundle together, so a later
     * bind starts from an empty state.
     */
    final synchronized void resetConnection() {
        try {
            isBound = false;
            connected = false;
            iDekuBrokerService = null;
            iDekuControllerService = null;
            DekuFeatureFlags.setFeatureFlagsBundle(null);
        } catch (Throwable t) {
            Log.w(TAG, "resetConnection failed.", t);
        }
    }

    final synchronized void sendActivityResumed() {
        try {
            // All four must hold: connected, a controller, a window token and an activity in the
            // foreground. If any is missing, nothing is sent.
            if (connected && iDekuControllerService != null && windowToken != null
                    && activityInForeground) {
                Rect windowBounds = getWindowBounds();
                int densityDpi = getDensityDpi();
                // With a positive Play version, the activity name goes as a direct argument (an
                // empty string when null). Otherwise it goes in the extras under activityName for
                // connectCallback.
                if (dekuPlayVersion > 0) {
                    Bundle extras = new Bundle();
                    if (windowBounds != null) {
                        extras.putParcelable("windowBounds", windowBounds);
                    }
                    if (densityDpi != -1) {
                        extras.putInt("densityDpi", densityDpi);
                    }
                    // Checked again right before the call, even though the outer condition already
                    // required both.
                    if (iDekuControllerService != null && windowToken != null) {
                        iDekuControllerService.attachCallback(
                                lastResumedActivityName == null ? "" : lastResumedActivityName, windowToken,
                                extras);
                    }
                } else {
                    Bundle extras = new Bundle();
                    if (lastResumedActivityName != null) {
                        extras.putString("activityName", lastResumedActivityName);
                    }
                    if (windowBounds != null) {
                        extras.putParcelable("windowBounds", windowBounds);
                    }
                    if (densityDpi != -1) {
                        extras.putInt("densityDpi", densityDpi);
                    }
                    if (iDekuControllerService != null && windowToken != null) {
                        iDekuControllerService.connectCallback(windowToken, extras);
                    }
                }
            }
        } catch (Throwable t) {
            // The event code follows the same version branch: 3 for the attach path, 2 for the
            // connect path.
            if (dekuPlayVersion > 0) {
                Log.w(TAG, "onActivityResumed failed.", t);
                logToServer(3, t);
            } else {
                Log.w(TAG, "onWindowUpdated failed.", t);
                logToServer(2, t);
            }
        }
    }

    /** Re-attaches the layout change listener on the main thread while an activity is in the foreground. */
    final synchronized void tryRegisterEnhancedLayoutChangeListener() {
        if (!activityInForeground || activity == null) {
            return;
        }
        // View listeners are changed on the main thread, so the attach work is posted there
        // instead of run inline.
        mainThreadHandler.post(new DebouncedDisplayChangeTask(this, 0));
    }

    /** Attaches the layout change listener to the resumed activity's window if it is still in the foreground. */
    final void attachLayoutChangeListenerToResumedActivity() {
        synchronized (this) {
            // Make sure the activity is still in foreground and that the activity instance did
            // not change.
            if (!activityInForeground
                    || activity == null
                    || currentResumedActivity != activity) {
                return;
            }
            Window window = activity.getWindow();
            if (window != null) {
                attachLayoutChangeListenerIfNeeded(window);
            }
        }
    }

    final synchronized void unbind() {
        try {
            // resetConnection sets isBound to false first, so a second unbind is a no-op.
            if (isBound) {
                resetConnection();
                application.unbindService(dekuConnection);
            }
        } catch (Throwable t) {
            Log.w(TAG, "unbind failed.", t);
        }
    }

    /**
     * Returns whether the SDK client has an activity in the foreground.
     */
    public boolean getActivityInForeground() {
        // Read without the lock, so a caller on another thread may see a slightly stale value.
        return activityInForeground;
    }

    protected int getBinderAttempts() {
        return bindAttempts;
    }

    IDekuControllerCallback getDekuControllerCallbackForTesting() {
        return dekuControllerCallback;
    }

    public synchronized Cursor getExperimentDataCursor(Uri uri, String[] projection) {
        try {
            // Matches only the authority made from the app package plus the suffix, with the
            // experiment data path; any other URI gets null.
            if (URI_MATCHER.match(uri) == EXPERIMENT_INFO_URI) {
                return sidekickExperimentInfoManager.queryInfo(projection);
            }
            Log.w(TAG, "Unsupported URI: " + uri);
            return null;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to query experiment info", t);
            return null;
        }
    }

    /**
     * Returns the name of the last activity that was resumed.
     */
    public String getLastResumedActivityName() {
        return lastResumedActivityName;
    }

    /**
     * Returns the currently active window token.
     */
    public IBinder getWindowToken() {
        return windowToken;
    }

    public void initialize() {
        try {
            // Lifecycle callbacks start with the next activity event; screen capture is set up
            // only on API 33 and up.
            application.registerActivityLifecycleCallbacks(this);
            if (isScreenCaptureSupported()) {
                screenCaptureManager = new ScreenCaptureManager(application);
            }
            gameStateManager = new GameStateManager(application);
            // Display events arrive on the main thread through mainThreadHandler.
            displayManager.registerDisplayListener(this, mainThreadHandler);
            // The matcher is static, so calling initialize again adds the same entry once more.
            URI_MATCHER.addURI(
                    application.getPackageName() + AUTHORITY_SUFFIX,
                    PATH_EXPERIMENT_DATA,
                    EXPERIMENT_INFO_URI);
        } catch (Throwable t) {
            Log.w(TAG, "initialize failed.", t);
        }
    }

    protected void logToServer(int code, Throwable t) {
        // The field is copied to a local, so a concurrent resetConnection cannot null it between
        // the check and the call.
        DekuControllerService controllerService = iDekuControllerService;
        if (controllerService != null) {
            try {
                // Each lifecycle callback passes its own code, for example 3 for resume, 6 for
                // pause and 12 for display change. The exception's class name and stack trace go
                // with it.
                controllerService.reportEvent(
                        code,
                        t.getClass().getName(),
                        Log.getStackTraceString(t),
                        Bundle.EMPTY
                );
            } catch (Throwable e) {
                Log.w(TAG, "Failed to log to server: " + e.getMessage());
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            String activityName = activity.getClass().getName();
            if (iDekuControllerService == null) {
                return;
            }
            // Every created activity is reported by class name, but only once the controller is
            // connected.
            iDekuControllerService.updateFeatures(activityName, Bundle.EMPTY);
        } catch (Throwable t) {
            Log.w(TAG, "onActivityCreated failed.", t);
            logToServer(5, t);
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        try {
            String activityName = activity.getClass().getName();
            // Identity check, so destroying an older instance of the resumed activity's class
            // leaves the foreground flag set.
            if (activity == currentResumedActivity) {
                activityInForeground = false;
            }
            if (iDekuControllerService == null) {
                return;
            }
            iDekuControllerService.requestGameState(activityName, Bundle.EMPTY);
        } catch (Throwable t) {
            Log.w(TAG, "onActivityDestroyed failed.", t);
            logToServer(8, t);
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        try {
            // Cleared only when this exact instance pauses, so a stale pause cannot clear a newer
            // resume.
            if (activity == currentResumedActivity) {
                currentResumedActivity = null;
            }
            String activityName = activity.getClass().getName();
            // This check compares by name instead of identity, so pausing any instance of the last
            // resumed class clears the foreground flag.
            if (activityName.equals(lastResumedActivityName)) {
                activityInForeground = false;
            }
            try {
                Window window = activity.getWindow();
                if (window != null) {
                    // No-op if the listener was never added.
                    window.getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to remove layout change listener.", t);
            }
            // Cancels any pending debounced bounds task for the paused window.
            mainThreadHandler.removeCallbacks(windowBoundsChangedRunnable);
            if (iDekuControllerService == null) {
                return;
            }
            iDekuControllerService.startCapture(activityName, Bundle.EMPTY);
            // Stops game state tracking only when a controller is connected, because the early
            // return above skips it otherwise.
            if (gameStateManager != null) {
                gameStateManager.stop();
            }
        } catch (Throwable t) {
            Log.w(TAG, "onActivityPaused failed.", t);
            logToServer(6, t);
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        try {
            Window window = activity.getWindow();
            // Without a window nothing is recorded, so the foreground flag stays as it was.
            if (window == null) {
                return;
            }
            currentResumedActivity = activity;
            lastResumedActivityName = activity.getClass().getName();
            activityInForeground = true;
            // Binding starts only on the first resume ever; later resumes rely on the existing
            // connection.
            if (bindAttempts == 0) {
                // Bind when the first Activity is resumed.
                bind();
            }
            // Posting to the decor view defers the work until the view can supply a window token.
            window.getDecorView().post(
                    () -> {
                        synchronized (DekuLifecycleManager.this) {
                            try {
                                // Only run this routine if another Activity has not resumed.
                                if (activity != currentResumedActivity || !activityInForeground) {
                                    return;
                                }
                                // The activity is recorded only here, after the window token is
                                // ready; bounds and density read it.
                                DekuLifecycleManager.this.activity = activity;
                                windowToken = window.getDecorView().getWindowToken();
                                sendActivityResumed();
                                // The lock is held from the check above, so the flag can only
                                // differ if sendActivityResumed changed it.
                                if (activityInForeground) {
                                    // SDK resumed, attach the window bound listener if feature flag is enabled.
                                    attachLayoutChangeListenerIfNeeded(window);
                                }
                                try {
                                    View rootView = window.getDecorView().getRootView();
                                    // The root view is handed to screen capture on each resume; a
                                    // failure here is logged with code 11 and does not undo the
                                    // resume.
                                    if (screenCaptureManager != null && isScreenCaptureSupported()) {
                                        screenCaptureManager.setRootView(rootView);
                                    }
                                } catch (Throwable t) {
                                    Log.w(TAG, "setRootView failed.", t);
                                    logToServer(11, t);
                                }
                            } catch (Throwable t) {
                                Log.w(TAG, "getDecorView failed.", t);
                                logToServer(1, t);
                            }
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "onActivityResumed failed.", t);
            logToServer(3, t);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        try {
            String activityName = activity.getClass().getName();
            if (iDekuControllerService == null) {
                return;
            }
            // A started activity stops capture, and a paused one starts it again.
            iDekuControllerService.stopCapture(activityName, Bundle.EMPTY);
        } catch (Throwable t) {
            Log.w(TAG, "onActivityStarted failed.", t);
            logToServer(4, t);
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        try {
            // Clears only if this is the activity recorded by the resume task. The root view is
            // also detached from capture when the flag is on.
            if (this.activity == activity) {
                this.activity = null;
                if (screenCaptureManager != null
                        && isScreenCaptureSupported()
                        && DekuFeatureFlags.isFeatureEnabled("enableScreenCaptureDetachedViewFix", false)) {
                    screenCaptureManager.setRootView(null);
                }
            }
            String activityName = activity.getClass().getName();
            // An identity check, so stopping an older instance leaves the newer foreground state
            // in place.
            if (activity == currentResumedActivity) {
                activityInForeground = false;
            }
            if (iDekuControllerService == null) {
                return;
            }
            iDekuControllerService.sendGameStateRequest(activityName, Bundle.EMPTY);
        } catch (Throwable t) {
            Log.w(TAG, "onActivityStopped failed.", t);
            logToServer(7, t);
        }
    }

    /** No-op. */
    @Override
    public void onDisplayAdded(int displayId) {}

    /**
     * Sends the current window bounds and densityDpi to the controller when the activity's display changes.
     */
    @Override
    public synchronized void onDisplayChanged(int displayId) {
        // Locals shadow the fields, so the stored baseline is not updated here.
        try {
            Rect currentWindowBounds = getWindowBounds();
            int currentDensityDpi = getDensityDpi();
            // Ignores events for other displays and any case where bounds or density are unknown.
            // For example, a change on display 2 while the activity is on display 0 sends nothing.
            if (iDekuControllerService == null
                    || currentWindowBounds == null
                    || currentDensityDpi == -1
                    || displayId != getDisplayId()) {
                return;
            }
            iDekuControllerService.updateLayout(currentWindowBounds, currentDensityDpi, Bundle.EMPTY);
        } catch (Throwable t) {
            Log.w(TAG, "onDisplayChanged failed.", t);
            logToServer(12, t);
        }
    }

    /** No-op. */
    @Override
    public void onDisplayRemoved(int displayId) {}

    void setGameStateManagerForTesting(GameStateManager gameStateManager) {
        this.gameStateManager = gameStateManager;
    }

    void setScreenCaptureManagerForTesting(ScreenCaptureManager screenCaptureManager) {
        this.screenCaptureManager = screenCaptureManager;
    }

    /**
     * Creates the main-looper handler, the display manager and the experiment info helper.
     * Registration is left to initialize.
     */
    DekuLifecycleManager(Application application) {
        this.application = application;
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.displayManager =
                (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
        this.sidekickExperimentInfoManager = new SidekickExperimentInfoDbHelper(application);
    }
}
