/*
 * Process-wide holder for the flags bundle from connect, read by flag name with a default.
 */
package com.google.android.play.deku.config;

import android.os.Bundle;

/** The feature flags that the controller sends on connect. */
public final class DekuFeatureFlags {
    private static volatile Bundle featureFlags;

    private DekuFeatureFlags() {
    }

    /** Keeps the bundle; null clears it. */
    public static void setFeatureFlagsBundle(Bundle bundle) {
        featureFlags = bundle;
    }

    /** Reads the flag from the kept bundle, or gives the default when none is kept. */
    public static boolean isFeatureEnabled(String name, boolean defaultValue) {
        // The bundle is read once into a local, so the null check and the lookup use the same
        // bundle.
        Bundle bundle = featureFlags;
        return bundle == null ? defaultValue : bundle.getBoolean(name, defaultValue);
    }
}
