/*
 * Builds and initializes a DekuLifecycleManager in onCreate and sends every query to it, while
 * write calls and getType do nothing.
 */
package com.google.android.play.deku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts the SDK: Android creates this provider when the app starts. It also answers queries for
 * the experiment data.
 */
public final class DekuContentProvider extends ContentProvider {
    /**
     * Set only in onCreate; the test reads it directly to check foreground state.
     */
    DekuLifecycleManager lifecycleManager;

    @Override
    public boolean onCreate() {
        lifecycleManager = new DekuLifecycleManager(getContext());
        lifecycleManager.initialize();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and sort order are not passed on, so the manager gets only the
        // URI and projection.
        return lifecycleManager.getExperimentDataCursor(uri, projection);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused without error: insert gives null, and delete and update report zero
        // rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
