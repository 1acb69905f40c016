/*
 * Robolectric tests that start the SDK through DekuContentProvider and bind it to a BrokerStandIn
 * that answers the broker intent. They check what reaches the controller: connect and activity
 * reports, lifecycle order, display and layout updates, error events, experiment data queries,
 * game state relayed from a polled file and screen capture frames. The main looper is paused, so
 * each step idles it, or advances its clock, before asserting.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.View;

import deku.standin.BrokerStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

/** Starts the SDK through its provider, as Android does, against the broker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DekuContentProviderTest {
    /**
     * A second class, so its calls can be picked out by name from the first Activity's calls.
     */
    public static class SecondActivity extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This must be the authority the provider is registered under, so the query test's content
     * resolver reaches it.
     */
    private final String authority = app.getPackageName() + DekuLifecycleManager.AUTHORITY_SUFFIX;
    private BrokerStandIn standIn;
    private DekuContentProvider provider;

    /**
     * Builds the bundle sent with onConnected: playVersion goes under dekuPlayVersion, and the
     * bounds tracking flag is nested in dekuClientFeatureFlags.
     */
    private static Bundle connectedBundle(int playVersion, boolean boundsTracking) {
        Bundle flags = new Bundle();
        flags.putBoolean("enableSdkEnhancedWindowBoundsTracking", boundsTracking);
        Bundle bundle = new Bundle();
        bundle.putInt("dekuPlayVersion", playVersion);
        bundle.putBundle("dekuClientFeatureFlags", flags);
        return bundle;
    }

    /** Starts the provider, resumes an activity and lets it connect to the stand-in. */
    private ActivityController<Activity> start(Bundle connected) {
        standIn = new BrokerStandIn(connected);
        Intent bind = new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE")
                .setPackage("com.android.vending");
        // Any bindService for this action and package is now answered with the BrokerStandIn
        // binder under that component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Broker"), standIn);
        // The provider is created before any activity, which runs onCreate and so initializes the
        // lifecycle manager first, as at app start.
        provider = Robolectric.setupContentProvider(DekuContentProvider.class, authority);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsAndReportsResumedActivityWithPlayVersion() throws Exception {
        Activity activity = start(connectedBundle(1, false)).get();

        // Exactly one connect, carrying the app's package name and client version 18.
        assertEquals(1, standIn.connects.size());
        assertEquals(app.getPackageName(), standIn.connects.get(0)[0]);
        assertEquals(18, standIn.connects.get(0)[1]);
        // Code 5 is decoded as name, window token and extras; with dekuPlayVersion set, the
        // resumed activity is reported there.
        Object[] attach = standIn.calls(5).get(0);
        assertEquals(Activity.class.getName(), attach[1]);
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), attach[2]);
        Bundle extras = (Bundle) attach[3];
        assertEquals(activity.getWindowManager().getCurrentWindowMetrics().getBounds(),
                extras.getParcelable("windowBounds", Rect.class));
        assertTrue(extras.getInt("densityDpi") > 0);

        // Controller error 1 must lead the SDK to unbind its one service connection.
        standIn.sendError(1);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void reportsResumedActivityWithoutPlayVersionAsConnectCallback() {
        // An empty bundle has no dekuPlayVersion, so the resumed activity must arrive through code
        // 1 with its name inside the extras, not through code 5.
        start(new Bundle());

        assertTrue(standIn.calls(5).isEmpty());
        Bundle extras = (Bundle) standIn.calls(1).get(0)[2];
        assertEquals(Activity.class.getName(), extras.getString("activityName"));
    }

    @Test
    public void forwardsActivityLifecycleInOrder() {
        start(connectedBundle(1, false));

        // setup runs create, start and resume, and then pause, stop and destroy follow; the test
        // expects one call for each, codes 3 to 8 in this order.
        Robolectric.buildActivity(SecondActivity.class).setup().pause().stop().destroy();
        idle();

        List<Integer> codes = new ArrayList<>();
        for (Object[] call : standIn.controllerCalls) {
            if (SecondActivity.class.getName().equals(call[1])) {
                codes.add((Integer) call[0]);
            }
        }
        assertEquals(List.of(3, 4, 5, 6, 7, 8), codes);
    }

    @Test
    public void staysInForegroundWhenAnOlderInstanceOfTheSameClassStops() {
        ActivityController<Activity> older = start(connectedBundle(1, false));

        // A newer instance of the same class resumes between the older one's pause and stop, so
        // the older instance's stop must not clear the foreground state.
        older.pause();
        Robolectric.buildActivity(Activity.class).setup();
        older.stop().destroy();

        assertTrue(provider.lifecycleManager.getActivityInForeground());
    }

    @Test
    public void reportsDisplayChange() {
        Activity activity = start(connectedBundle(1, false)).get();

        // Changes the display to 500 by 700 dp; exactly one code 9 layout update must follow, with
        // the new bounds and density.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w500dp-h700dp");
        idle();

        List<Object[]> layouts = standIn.calls(9);
        assertEquals(1, layouts.size());
        assertEquals(activity.getWindowManager().getCurrentWindowMetrics().getBounds(), layouts.get(0)[1]);
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, layouts.get(0)[2]);
    }

    @Test
    public void debouncesLayoutChangesWhenBoundsTrackingIsOn() {
        Activity activity = start(connectedBundle(1, true)).get();
        View decor = activity.getWindow().getDecorView();

        // Only the decor view shrinks and the window bounds stay the same, so after 300 ms no
        // update may be sent.
        decor.layout(0, 0, decor.getWidth() - 1, decor.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("unchanged bounds send nothing", standIn.calls(9).isEmpty());

        RuntimeEnvironment.setQualifiers("w500dp-h700dp");
        idle();
        int afterDisplayChange = standIn.calls(9).size();
        // After the display change, a layout change is reported only once 200 ms have passed:
        // nothing at 199 ms, and one call at 200 ms.
        decor.layout(0, 0, decor.getWidth() + 1, decor.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(afterDisplayChange, standIn.calls(9).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(afterDisplayChange + 1, standIn.calls(9).size());
    }

    @Test
    public void reportsFailedGameStateRegistration() throws Exception {
        start(connectedBundle(1, false));

        // A null bundle makes registration throw NullPointerException, which must be reported as
        // event 13 with the exception's class name.
        standIn.registerGameStateListener("session", null);

        Object[] event = standIn.calls(2).get(0);
        assertEquals(13, event[1]);
        assertEquals("java.lang.NullPointerException", event[2]);
    }

    @Test
    public void answersExperimentDataQueries() throws Exception {
        start(connectedBundle(1, false));
        Uri uri = Uri.parse("content://" + authority + "/" + DekuLifecycleManager.PATH_EXPERIMENT_DATA);

        // Treatment 1, then sidekick rendered, then treatment 7; after the 7 the cursor must still
        // read in_treatment 1 and in_control 0.
        standIn.sendPlayTreatmentInfo(1);
        standIn.sendSidekickRendered(true);
        standIn.sendPlayTreatmentInfo(7);

        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("in_treatment")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("in_control")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("sidekick_rendered")));
        }
        // Any other path gives a null cursor.
        assertNull(app.getContentResolver().query(
                Uri.parse("content://" + authority + "/other"), null, null, null, null));
    }

    /** Replaces the file at once, so that a poll never reads it half written. */
    private static void writeState(File file, String text, long modified) throws Exception {
        // The file is written next to the target, so the move is a rename within one file system,
        // which ATOMIC_MOVE needs.
        File next = new File(file.getParentFile(), "next");
        Files.writeString(next.toPath(), text);
        assertTrue(next.setLastModified(modified));
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Waits at most 100 times 50 ms, which is five seconds, and returns quietly on timeout; the
     * asserts that follow report the failure.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void relaysGameStateWhileRegistered() throws Exception {
        start(connectedBundle(1, false));
        File dataDir = new File(app.getApplicationInfo().dataDir);
        File state = new File(dataDir, "state.json");
        writeState(state, "one", 1_000_000L);
        Bundle bundle = new Bundle();
        // The path is given relative to the app's data directory, where the file was written, and
        // polling runs every 50 ms.
        bundle.putString("deku_game_state_file_path", "/state.json");
        bundle.putLong("deku_game_state_polling_interval_ms", 50);

        standIn.registerGameStateListener("session", bundle);
        waitFor(standIn.gameStates, 1);
        writeState(state, "two", 2_000_000L);
        waitFor(standIn.gameStates, 2);
        // Same text with a newer modification time: no third state is expected, so unchanged text
        // is not sent again.
        writeState(state, "two", 3_000_000L);
        Thread.sleep(300);
        standIn.unregisterGameStateListener("session");
        // Written after unregistering, so this text must never arrive.
        writeState(state, "three", 4_000_000L);
        Thread.sleep(300);

        assertEquals(2, standIn.gameStates.size());
        assertArrayEquals(new String[] {"session", "one"}, standIn.gameStates.get(0));
        assertArrayEquals(new String[] {"session", "two"}, standIn.gameStates.get(1));
    }

    @Test
    public void skipsGameStateFileOutsideDataDir() throws Exception {
        start(connectedBundle(1, false));
        File outside = new File(new File(app.getApplicationInfo().dataDir).getParentFile(), "outside.json");
        writeState(outside, "secret", 1_000_000L);
        Bundle bundle = new Bundle();
        // The leading /.. climbs out of the data directory, and over 1300 ms, or 26 polling
        // intervals, nothing may be relayed.
        bundle.putString("deku_game_state_file_path", "/../" + outside.getName());
        bundle.putLong("deku_game_state_polling_interval_ms", 50);

        standIn.registerGameStateListener("session", bundle);
        Thread.sleep(1300);
        standIn.unregisterGameStateListener("session");

        assertTrue(standIn.gameStates.isEmpty());
    }

    @Test
    public void capturesRootViewAsPngUntilStopped() throws Exception {
        Activity activity = start(connectedBundle(1, false)).get();
        View root = activity.getWindow().getDecorView().getRootView();
        File frames = File.createTempFile("frames", ".png");
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(frames, ParcelFileDescriptor.MODE_READ_WRITE);
        Bundle configuration = new Bundle();
        configuration.putParcelable("captureFileDescriptor", descriptor);
        configuration.putLong("captureIntervalMs", 100);

        standIn.sendCaptureConfiguration(configuration);
        // The test's own descriptor is closed right after sending, yet frames are still expected
        // in the file.
        descriptor.close();
        // One 100 ms interval runs the first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        byte[] png = Files.readAllBytes(frames.toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        // The IHDR width and height follow the 8-byte signature, 4-byte length and 4-byte type, so
        // they sit at offsets 16 and 20, big-endian as ByteBuffer reads by default.
        ByteBuffer header = ByteBuffer.wrap(png, 16, 8);
        assertEquals(root.getWidth(), header.getInt());
        assertEquals(root.getHeight(), header.getInt());

        standIn.sendStopCapture(new Bundle());
        // Five more intervals after stopping must add nothing to the file.
        long length = frames.length();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(length, frames.length());
    }
}
