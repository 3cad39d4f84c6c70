/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. Status is kept in the volatile `status` field and also written to
 * shared preferences, so other components can read it through `readStatus` without talking to the
 * service. The last loaded or expanded playlist is held in a static field that outlives any one
 * service instance. A cancel request is caught in `onStartCommand` on the main thread: it flags
 * the running loader or expander and stops the service, while the handler checks those flags
 * between steps.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476314_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager";
    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so `getActionPrefix` does not
     * match them.
     */
    private static final String EXTRA_PREFIX = "com.dalveto.ringtonesmlhero.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * The preference file is named after the action prefix and holds a single key, `STATUS`.
     */
    static final String PLAYLIST_STATUS_STATE_PREF_NAME = ACTION_PREFIX;
    static final String PLAYLIST_STATUS_STATE_KEY = "STATUS";

    /**
     * Static, so a playlist loaded by one service instance is still visible after it is destroyed
     * and another one handles the next intent.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because `onStartCommand` and `onDestroy` on the main thread change the loader state
     * while the worker thread may be using it; one field holds whichever loader, for reading or
     * saving, was created last.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public Audio476314_PlaylistManager() {
        super("Audio476314_PlaylistManager");
    }


    // Factory methods

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476314_PlaylistManager.class);
        intent.putExtra(Audio476314_PlaylistManager.EXTRA_FILENAME, filename);
        // Passing 0 makes `loadPlaylist` accept a cache of any age, because a limit of zero or
        // less turns the age check off.
        intent.putExtra(Audio476314_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    // Helper methods

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader replaces any earlier one, so a later cancel marks this one.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is read before `read`, so a slow read does not add to the cache age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                // A cancelled load returns null without setting a new status, and onHandleIntent
                // reports it. A failed one returns null as ERROR_LOADING.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long cacheAge = now - storage.timestamp;
                    // Example: now = 100000, timestamp = 40000, so cacheAge = 60000; with the
                    // default limit of 86400000 the cache is FRESH. A timestamp later than now
                    // gives a negative age, which is STALE unless the limit is zero or less.
                    if (maxAgeMillis <= 0 || (cacheAge >= 0 && cacheAge <= maxAgeMillis)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before `onHandleIntent`
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Lets callers outside the service query the status; UNKNOWN is returned when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PLAYLIST_STATUS_STATE_PREF_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS_STATE_KEY)) {
            // `setStatus` writes only enum names, so `valueOf` gets a valid name as long as
            // nothing else writes this key.
            status = PlaylistStatus.valueOf(
                    preferences.getString(PLAYLIST_STATUS_STATE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The trailing dot matches how every action and broadcast name is built from the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio476314_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename ends at ERROR_SAVING before any loader is created; on
     * success the filename goes out with the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist being saved and takes the place of any earlier read
        // loader in `storage`.
        storage = new Playlist.PlaylistLoader(playlist);
        try {
            if (storage != null) {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then saved with `commit`, which writes before returning, so a
     * `readStatus` call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_STATE_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_STATE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast takes its status from the field, so every caller sets the error status before
     * calling this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    // Comparison Methods

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, not a live instance, so a process that stopped
     * mid-job leaves the last status it wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // onCreate/onDestroy Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every report goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Kill any running loaders

        if (status != PlaylistStatus.SAVING && storage != null) {
            // Only a pending or running loader is marked cancelled; no loader is marked while
            // status is SAVING.
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Expanders are cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    // Intent handler

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            // If the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // LOADING has already been stored, so an empty filename overwrites it with
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Don't continue if we've been cancelled.
            if (cancelled
                    || (storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Cancellation takes priority over any result `loadPlaylist` produced, so even a
                // FRESH playlist is dropped and reported as CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is updated before the broadcast goes out, so receivers
                    // that call `getLoadedPlaylist` see it.
                    Audio476314_PlaylistManager.loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // EXTRA_STATUS tells the cause: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the static playlist, which means a LOAD or a prior expansion must
            // have succeeded in this process.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                String playlistId = playlist.id;
                // Each resource id defaults to 0, so the caller has to supply all four for
                // `getStringArray` to find the arrays.
                int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still counts as non-empty here; with the save flag set,
                // `savePlaylist` then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                // A cancel that came before expansion started is reported here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before the long `addTracks` call so
                        // a cancel request can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(trackFilesResId);
                            String[] trackTitles = res.getStringArray(trackTitlesResId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Album, artist, description and artwork come from the loaded
                            // playlist; only its tracks are rebuilt from the resource arrays.
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            expandedPlaylist = expander
                                    .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Don't continue if we've been cancelled.
                if (expander != null && expander.isCancelled()) {
                    // A cancel during `addTracks` or `build` drops whatever was built and skips
                    // the save.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before the static playlist is replaced and before
                    // the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Let the observing activity know

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded version.
                        Audio476314_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread after the broadcast, so receivers
                    // get EXPANDED first and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when resources were null or the expander built nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored before `savePlaylist` runs its own checks, which may change it to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // This runs on the main thread while the worker may be busy in `onHandleIntent`;
                // the volatile flags are how the two threads see each other's changes.
                cancelled = true;

                if (storage != null) {
                    // Marking the loader's state is what lets `loadPlaylist` and the handler see
                    // that the read was cancelled.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also triggers `onDestroy`, which cancels again if a loader
                // or expander is still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; `onHandleIntent` ignores it when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

}
