/*
 * Most operations are keyed by the source URL string. The exceptions are setCurrentFile and
 * requestMergeAndDelete, which take a cache filename. Callers can query an entry, start or cancel
 * downloads, delete cached files, and update an item's progress, downloaded flag and status.
 */
package com.dalveto.ringtonesmlhero;

import android.app.PendingIntent;

/**
 * The public operations of the download cache service, {@link AudioCacheService}.
 */
public interface AudioCacheApi {
    void setCurrentFile(String filename);

    boolean downloadFile(String fromUrl);

    boolean download(String url, boolean overwrite, boolean autoplayIfReady, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUrl);

    void cancelDownload(String fromUrl);

    CacheItem getCacheItem(String fromUrl);

    void setItemProgress(String fromUrl, int progress);

    void setItemDownloaded(String fromUrl, boolean downloaded);

    void setItemState(String fromUrl, CacheItem.CacheItemStatus status);

    boolean isTracked(String fromUrl);

    boolean isInCache(String fromUrl);

    String getCachePath(String fromUrl);

    void requestMergeAndDelete(String filename);
}
