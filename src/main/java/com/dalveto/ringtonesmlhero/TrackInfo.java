/*
 * Plain mutable holder whose three fields callers set directly.
 */
package com.dalveto.ringtonesmlhero;

/**
 * Tags of a track, as shown in the track info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
