/*
 * configureCapture cancels any running capture, takes the descriptor and interval from the bundle
 * and posts captureFrame on the main looper. Each frame reposts itself before drawing, so the
 * chain goes on until stopCapture or a new configuration calls endCapture, which removes the
 * pending post and closes the descriptor. All state is guarded by the instance lock.
 */
package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen capture manager (API 33+). Every interval, on the main thread, it draws the root view into
 * a bitmap and writes it as PNG to the file descriptor that the controller handed over.
 */
public final class ScreenCaptureManager {
    private static final String TAG = "DekuScreenCapture";
    private final Handler mainThreadHandler;
    /**
     * A single Runnable instance lets removeCallbacks match and cancel exactly the posts made with
     * it.
     */
    private final Runnable captureFrameRunnable = this::captureFrame;
    private View rootView;
    private ParcelFileDescriptor captureFileDescriptor;
    private long captureIntervalMs;

    public ScreenCaptureManager(Context context) {
        this.mainThreadHandler = new Handler(context.getMainLooper());
    }

    /** Sets the view to capture; null drops it. */
    public synchronized void setRootView(View view) {
        this.rootView = view;
    }

    /** Starts frames with a new configuration, replacing a running one. */
    public synchronized void configureCapture(Bundle bundle) {
        // Ending first closes the previous descriptor and cancels its pending frame, so a second
        // configuration never leaves two frame chains running.
        endCapture();
        captureFileDescriptor = bundle.getParcelable("captureFileDescriptor", ParcelFileDescriptor.class);
        // Example: with no captureIntervalMs key there is one frame per 1000 ms; the test sends
        // 100.
        captureIntervalMs = bundle.getLong("captureIntervalMs", 1000L);
        if (captureFileDescriptor != null) {
            mainThreadHandler.postDelayed(captureFrameRunnable, captureIntervalMs);
        }
    }

    /** Ends the frames and closes the descriptor. */
    public synchronized void stopCapture(Bundle bundle) {
        endCapture();
    }

    private void endCapture() {
        mainThreadHandler.removeCallbacks(captureFrameRunnable);
        if (captureFileDescriptor != null) {
            try {
                captureFileDescriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close the capture file descriptor.", e);
            }
            // The field is cleared even when close throws, so a frame already queued returns at
            // the null check.
            captureFileDescriptor = null;
        }
    }

    private synchronized void captureFrame() {
        if (captureFileDescriptor == null) {
            return;
        }
        // The frame is reposted before the view checks, so a missing or zero-size view just waits
        // for the next interval.
        mainThreadHandler.postDelayed(captureFrameRunnable, captureIntervalMs);
        View view = rootView;
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 2400 view needs 10,368,000 bytes for
        // each frame.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            view.draw(new Canvas(bitmap));
            // The stream is not closed: the descriptor stays open for the next frame.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                    new FileOutputStream(captureFileDescriptor.getFileDescriptor()));
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to capture a frame.", e);
        } finally {
            bitmap.recycle();
        }
    }
}
