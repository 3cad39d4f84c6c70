/*
 * Single-method callback through which a track's tags are delivered.
 */
package com.dalveto.ringtonesmlhero;

public interface TrackInfoCallback {
    /**
     * @param info the tags found, or null when there are none
     */
    void onTrackInfo(TrackInfo info);
}
