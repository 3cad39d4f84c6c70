/*
 * Told a track's address and the cache status it has moved to.
 */
package com.dalveto.ringtonesmlhero;

public interface CacheStatusCallback {
    void onStatusChanged(String fromUrl, CacheItem.CacheItemStatus status);
}
