/*
 * Describes a playlist track and carries it between components as a Parcelable. TrackType decides
 * how the player opens the uri (asset file or URL) and whether the cache may hold it. Identity for
 * playback is uri, title and type, with a shared EMPTY sentinel that matches nothing. The parcel
 * constructor must read fields in the same order writeToParcel writes them.
 */
package com.dalveto.ringtonesmlhero;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The screens' {@code *_track_types} arrays name these constants.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A remote file, played from its URL or from the download cache. */
        URL,
        /** A live stream, such as an internet radio station. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a {@code *_track_types} entry, ignoring case and surrounding blanks. An empty or
         * unknown entry is an asset.
         */
        static TrackType parse(String name) {
            // Null gives ASSET; for example " url " gives URL and "mp3" gives ASSET.
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * The sentinel is marked by identity, not content: a new item with the same empty fields is an
     * ordinary item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    /** The asset's file name within the playlist folder, or the URL. */
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type falls back to ASSET, so the constructor never leaves type null for the type
        // checks and writeToParcel.
        this.type = (type != null) ? type : TrackType.ASSET;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant.
        type = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * An item that is the same as no other item, not even itself.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe {@link #isSameAs}: false when either item is null.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    /**
     * True for the same track: the same uri, title and type. Null and {@link #empty()} are never
     * the same.
     */
    public boolean isSameAs(AudioItem other) {
        if ((other == null) || (other == EMPTY) || (this == EMPTY)) {
            return false;
        }
        // Album, artist, year and description take no part, so two items that differ only in those
        // match.
        return (type == other.type) && equal(uri, other.uri) && equal(title, other.title);
    }

    /** A track not bundled with the app, so its uri is a URL. */
    public boolean isRemote() {
        // LIVE_STREAM counts as remote but not as cacheable.
        return type != TrackType.ASSET;
    }

    /** A remote file that can be downloaded to the cache; live streams cannot. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
