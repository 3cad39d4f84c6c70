/*
 * Holds one track's cache record: whether its file is cached, its file name and a status covering
 * both download and playback states.
 */
package com.dalveto.ringtonesmlhero;

/**
 * The cache's record of one remote track.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Whether the file is in the cache. */
    public boolean downloaded;
    /** The file's name in the cache directory; "" when it has none. */
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;

    /**
     * Returns a new record of an untracked track: not downloaded, no file, status NONE.
     */
    public static CacheItem empty() {
        // Returns a fresh instance on every call, so callers may change its fields without
        // touching any other record.
        return new CacheItem();
    }
}
