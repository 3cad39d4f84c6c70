/*
 * Supplies a fallback display name: callers get an index, then resolve it, and any index yields
 * the app label.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Context;

/**
 * Gives the name used in the "listening to" text when a track has nothing to describe it.
 */
public final class StringResolver {
    private StringResolver() {
    }

    /**
     * There is one name, the application's label, so the index is always 0.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * Returns the application's label, whatever the index.
     */
    public static String resolve(Context context, int index) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // A null label becomes an empty string, so callers always get text to format.
        return (label != null) ? label.toString() : "";
    }
}
