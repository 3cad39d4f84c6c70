package com.dalveto.ringtonesmlhero;

import android.os.Environment;

/**
 * How the download cache behaves.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether tracks left QUEUED start downloading again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * Whether the cache directory, on external storage, can be written now.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
