package com.dalveto.ringtonesmlhero;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the modes that move it.
 */
public class Playlist {
    // TODO(issue 3): saving and reading the JSON file, and expanding remote playlist files.

    private static final String TAG = "Playlist";

    /** Stored by name in the shared preferences; the default is SEQUENTIAL. */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Stored by name in the shared preferences; the default is OFF. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user pressed next. */
        MANUAL
    }

    /** The owning screen's class name. */
    public String id;
    public String title;
    public String artist;
    public String description;
    public String album;
    public String artwork;
    /** The asset folder the tracks' files are in; null or "" for the assets' root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True when the list must be built by the screen's playlist manager because an entry is a
     * remote playlist file (.m3u or .pls) whose tracks are only known after fetching it.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.URL) && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a valid index or -1; anything else is ignored.
     */
    public void setCurrentIndex(int index) {
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the previous track. Before the first track it wraps to the last one when all
     * tracks repeat, and otherwise stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * Moves to the next track. After the last track it wraps to the first one when all tracks
     * repeat, and otherwise stays on the last. Shuffling has already reordered the list.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : items.size() - 1;
        }
        currentIndex = index;
    }

    /**
     * Puts the tracks in a random order. The current track stays current at its new position.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when absent.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True for a playlist of the same screen, whatever its tracks; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * True for this very playlist, or one of the same screen with the same tracks in the same
     * order.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        return (other instanceof Playlist) && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /**
     * True when both hold the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: on the screens from their resource arrays, and in the playlist managers
     * from the arrays they were sent, on a worker thread. Cancelling is thread-safe.
     */
    public static class PlaylistExpander {
        public String resourcePath;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String artist;
        public String description;
        public String album;
        public String artwork;

        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Adds a track for each entry of four parallel string arrays.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            addItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        /**
         * Adds a track for each entry of four parallel arrays. Called on a worker thread; it stops
         * early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                addItems(files, titles, descriptions, types);
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        private void addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    return;
                }
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(types, i))));
            }
        }

        private static String entry(String[] array, int index) {
            return ((array != null) && (index < array.length)) ? array[index] : "";
        }

        /**
         * Returns the playlist; with no tracks added it is the seed that carries the id, the
         * modes and the path.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.artist = artist;
            playlist.description = description;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.folder = resourcePath;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads a playlist from, or saves it to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            // Not read yet: the caller sees a failed read and expands the list again.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the playlist read, or null if there is none.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            throw new IOException("Saving playlists is not written yet");
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
