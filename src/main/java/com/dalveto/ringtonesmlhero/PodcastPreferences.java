/*
 * Answers playback preference queries with fixed values; the context argument is never read, so
 * any context will do.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Streaming is the only player type; the screens store the value but always send
     * PLAYER_TYPE 0.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
