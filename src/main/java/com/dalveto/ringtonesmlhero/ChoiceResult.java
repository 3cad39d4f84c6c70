/*
 * Holds a stream server's listener counts, bitrate, online flag and current song title, with one
 * shared all-zero instance standing for no status.
 */
package com.dalveto.ringtonesmlhero;

/**
 * The status of a live stream's server, as shown in the track info dialog.
 */
public class ChoiceResult {
    /**
     * Callers test for this object by identity, so a parsed result whose fields are all zero is
     * still a real status, not empty.
     */
    private static final ChoiceResult EMPTY = new ChoiceResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero when the stream is online.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public ChoiceResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
                        int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "" so getSongTitle never needs a null check.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * The one instance meaning "no status". Callers compare against it with == and !=.
     */
    public static ChoiceResult empty() {
        return EMPTY;
    }

    /**
     * The title of the song now playing; never null, "" when unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
