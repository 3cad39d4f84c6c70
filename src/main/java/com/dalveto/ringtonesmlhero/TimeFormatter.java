/*
 * Formats playback times for the player's current and total time texts.
 */
package com.dalveto.ringtonesmlhero;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", for example 0 gives "0:00" and 754000 gives
     * "12:34". Minutes are not wrapped into hours, and negative times give "0:00".
     */
    public static String format(int millis) {
        // Integer division drops partial seconds, so 1999 gives 0:01.
        int totalSeconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
