/*
 * Answers fixed cache policy questions through static methods, and checks whether external storage
 * is mounted for writing.
 */
package com.dalveto.ringtonesmlhero;

import android.os.Environment;

/**
 * How the download cache behaves. The app has no settings screen or preference for the cache, so
 * caching and auto-download are always on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Whether records marked downloaded are kept while their files exist.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether tracks left QUEUED (for instance in an index saved before the app stopped) start
     * downloading again when a screen reconciles its list.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * Whether the cache directory, on external storage, can be written now.
     */
    public static boolean isCacheAvailable() {
        // Only MEDIA_MOUNTED counts: read-only, removed or unmounted storage all give false, and
        // the state can change between calls.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
