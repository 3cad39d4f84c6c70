/*
 * Keeps an ordered track list with a current index that next, previous and shuffle move according
 * to the repeat and shuffle modes. PlaylistExpander builds such a list from resource arrays, or
 * from arrays whose remote .m3u and .pls entries it fetches and expands into one track per
 * address, and it can be cancelled from another thread. PlaylistLoader saves a playlist as JSON in
 * the app's private files and reads it back, reporting progress through a state field that other
 * threads may read. The current index and player state live only in memory and are never saved.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the modes that move it.
 */
public class Playlist {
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
        MANUAL,
        /** The player finished the current track. */
        END_OF_TRACK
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
    /**
     * Starts as Stopped and is not written by PlaylistLoader, so a playlist read from a file is
     * always Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 or a valid index: setCurrentIndex rejects anything else, and previous, advance and
     * shuffle only store positions inside the list.
     */
    private int currentIndex = -1;

    public static boolean isLoggingEnabled() {
        // Log.isLoggable reports DEBUG for this tag only when the device's log level for
        // "Playlist" has been lowered to DEBUG or below; the usual default is INFO, giving false.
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
        // Stops at the shorter array, so a file without a type entry, or a type without a file, is
        // never checked.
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
        // The -1 check makes isCurrentIndex(-1) false even while there is no current track.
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
        // From -1 this gives -2, so it also lands on the last or the first track: with three
        // tracks, ALL_TRACKS gives 2 and any other mode gives 0.
        int index = currentIndex - 1;
        if (index < 0) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * Moves to the next track. After the last track it wraps to the first one when all tracks
     * repeat, and otherwise stays on the last. When one track repeats, the end of a track keeps
     * it current, while a press of next moves on. Shuffling has already reordered the list.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // The index check lets a list without a current track start at 0 even in ONE_TRACK mode.
        if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // With three tracks at index 2, ALL_TRACKS gives 0, while OFF, or ONE_TRACK after a
            // press of next, stays at 2.
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : items.size() - 1;
        }
        currentIndex = index;
    }

    /**
     * Puts the tracks in a random order. The current track stays current at its new position.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Collections.shuffle reorders in place; the current track is then found again with
        // List.indexOf, which compares by equals.
        Collections.shuffle(items);
        // With no current track the index stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameAs rather than equals, and returns the first match when a track
            // appears twice.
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
                // Uses exact string comparison and the first match wins; a null uri returns -1 at
                // once.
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
        // A playlist with a null id matches none, not even itself; matches covers the self case
        // with its identity test.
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
        // Needs both the same id and the same track order, so a reshuffled list from the same
        // screen does not match.
        return (other instanceof Playlist) && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /**
     * True when both hold the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Different sizes fail before any track is compared; two empty lists match.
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
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * These public settings are copied into the Playlist by build, so they must be set before
         * it is called.
         */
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
        /**
         * Volatile so a thread polling isRunning, isPending or isCancelled sees what the worker
         * and cancel() wrote.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set only by addTracks when a playlist file cannot be read; build then returns null.
         */
        private boolean failed;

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
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Missing titles, descriptions or types read as "" through entry(); playlist files are
            // added here as single tracks, not fetched.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds a track for each entry of four parallel arrays; a remote playlist file adds a track
         * for each address it lists. Called on a worker thread; it stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Cancel is seen only between entries, so a playlist file being fetched is read to
                // its end first.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i));
                    if ((type == AudioItem.TrackType.URL) && isPlaylistFile(files[i])) {
                        // One entry expands into as many tracks as its file lists, all sharing
                        // that entry's title and description: a file with three addresses adds
                        // three tracks.
                        for (String uri : readPlaylistFile(files[i])) {
                            tracks.add(new AudioItem(uri, entry(titles, i), entry(descriptions, i), type));
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                // One unreadable file ends the loop and makes build return null, dropping the
                // tracks already added.
                failed = true;
            } finally {
                // Set on every exit, including failure and cancel, so isPending stays false once
                // addTracks has begun.
                running = false;
                finished = true;
            }
            return this;
        }

        /**
         * The addresses in an .m3u file (lines that are not comments) or a .pls file (the
         * FileN= entries).
         */
        private static List<String> readPlaylistFile(String address) throws IOException {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            List<String> uris = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (line.toLowerCase().startsWith("file") && (equals > 0)) {
                        uris.add(line.substring(equals + 1).trim());
                    } else if ((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") && (equals < 0)) {
                        uris.add(line);
                    }
                }
            } finally {
                // Closing the reader closes the connection's input stream too.
                reader.close();
            }
            return uris;
        }

        private static String entry(String[] array, int index) {
            // Returns "" for a null array or one shorter than the files array, so the parallel
            // arrays may differ in length.
            return ((array != null) && (index < array.length)) ? array[index] : "";
        }

        /**
         * Returns the playlist; with no tracks added it is the seed that carries the id, the
         * modes and the path. Null when a remote playlist file could not be read.
         */
        public Playlist build() {
            // A cancelled expander is not a failed one, so build still returns the tracks gathered
            // before the cancel.
            if (failed) {
                return null;
            }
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
            // Each build copies the gathered tracks into a new list, so repeated calls give
            // separate playlists that share the same AudioItem objects.
            playlist.items.addAll(tracks);
            // A list built in shuffle mode plays in a shuffled order, as one shuffled by the user.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // There is no current track yet, so the index stays -1 after shuffling.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; addTracks checks it between entries.
            cancelled = true;
        }

        public boolean isPending() {
            // True only before addTracks starts and before any cancel; an expander filled only by
            // withResources stays pending.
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
     * Reads a playlist from, or saves it to, a JSON file in the app's private files. The file
     * holds the save time, the playlist's fields and its tracks.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so another thread can watch progress or set CANCELLED; nothing in this class
         * sets CANCELLED itself.
         */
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
         * Reads the file. A missing file throws FileNotFoundException, and a file that is not a
         * saved playlist throws IOException.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8, as save wrote it. Malformed JSON, a missing key, or an unknown
                // mode or track type name (valueOf throws IllegalArgumentException) all end in
                // FAILED and an IOException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                // An IOException, including FileNotFoundException, is rethrown as itself so
                // callers can still catch the missing-file case; other errors are wrapped.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // A cancel from another thread stays.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Returns the playlist read, or null if there is none.
         */
        public Playlist createPlaylist(Context context) {
            // Returns the same object on each call: null before a successful read, unless one was
            // passed to the constructor.
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // Taken before writing, so timestamp holds the save time even when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // Unlike read, a successful save ends in DONE even if another thread set CANCELLED
            // meanwhile.
            state = LoaderState.DONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("artist", playlist.artist);
            json.put("description", playlist.description);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            // Modes are stored by enum name, so renaming a ShuffleMode, RepeatMode or TrackType
            // constant makes older files fail to read.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.artist = string(json, "artist");
            playlist.description = string(json, "description");
            playlist.album = string(json, "album");
            playlist.artwork = string(json, "artwork");
            playlist.folder = string(json, "folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            // Tracks are restored in saved order, so a list saved after shuffling comes back
            // shuffled, and shuffle is not applied again.
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = string(track, "album");
                item.artist = string(track, "artist");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        /** Null for a field that was null when saved, since JSONObject.put leaves those out. */
        private static String string(JSONObject json, String name) {
            // isNull is also true for an absent key, and optString turns a number or boolean into
            // its text.
            return json.isNull(name) ? null : json.optString(name);
        }

        public boolean isCancelled() {
            // These read the volatile state, so they can be polled from another thread while read
            // or save runs.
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
