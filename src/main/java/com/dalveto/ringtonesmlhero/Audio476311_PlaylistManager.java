/*
 * Runs playlist work on one background worker: a LOAD intent reads a playlist file and checks its
 * age, an EXPAND intent builds a larger playlist from the currently held one plus four
 * string-array resources, and a SAVE intent writes the held playlist to a file. The result lives
 * in the static loadedPlaylist field, so LOAD is expected before EXPAND or SAVE. Each step records
 * its status in a field and under the key STATUS in a private preferences file, which the static
 * query helpers read back from any context. Outcomes go out as local broadcasts, and a CANCEL
 * intent flags the running loader or expander from onStartCommand and stops the service.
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

/**
 * IntentService that loads, expands and saves playlist data.
 * Reports data and status updates through local broadcasts and shared preferences.
 * A CANCEL action is handled in onStartCommand(), so that the service is stopped right away
 * rather than after the queued work.
 */
public class Audio476311_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used by every broadcast send.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance and is shared by LOAD, EXPAND, SAVE
     * and the static accessors.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by the worker; once true it stays true for
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so CANCEL and onDestroy, running on the main thread, can reach the worker's
     * current loader and expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public static String getActionPrefix() {
        return "com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.";
    }

    // extras use a different prefix than actions and broadcasts
    private static String getExtraPrefix() {
        return "com.dalveto.ringtonesmlhero.PlaylistManager.extra.";
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot, matching
        // the name setStatus writes to; valueOf throws IllegalArgumentException if the stored text
        // is not a PlaylistStatus name.
        SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);
        // With nothing stored yet the result stays UNKNOWN.
        if (pref != null && pref.contains("STATUS")) {
            statusEnum = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusEnum;
    }

    /**
     * Reads the persisted status, not the instance field, so callers need no reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusEnum = getStatus(context);
        return (
                statusEnum == PlaylistStatus.LOADING ||
                        statusEnum == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusEnum = getStatus(context);
        return (
                statusEnum == PlaylistStatus.SAVING ||
                        statusEnum == PlaylistStatus.EXPANDING
        );
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus statusEnum = getStatus(context);
        return (
                statusEnum == PlaylistStatus.EXPANDING
        );
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String loadPlaylistFilename) {
        // The maximum age of 0 makes loadPlaylist skip its staleness test, which only runs when
        // the maximum is above zero.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio476311_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", loadPlaylistFilename);
        //pass 0 as max age millisecs to always load the playlist file, regardless of its age
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio476311_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio476311_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //don't cancel the loader while it is writing a playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is persisted before the filename check, so an empty or missing name moves
            // the status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            //default 24 hours
            long maxAge = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over the result: even a playlist that was fully read is dropped
            // and reported as CANCELLED_LOADING.
            if (cancelled  || ((loader != null && loader.isCancelled())  ||  (expander != null && expander.isCancelled()) )) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError (filename, null);
                return;
            }
            // A null playlist leaves the reason in status (for example NOT_FOUND, STALE or
            // ERROR_LOADING), which is sent with the broadcast.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is replaced before the broadcast, so receivers calling
                // getLoadedPlaylist see the new playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpandedPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            Resources r = null;
            String playlistId = null;
            // Missing resource-id extras default to 0, which getStringArray rejects with
            // Resources.NotFoundException, so callers must supply all four ids.
            int res_files = 0;
            int res_titles = 0;
            int res_descriptions = 0;
            int res_type = 0;
            String filename = "";
            boolean doSave = false;

            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = unexpandedPlaylist.id;
            res_files = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
            res_titles = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
            res_descriptions = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
            res_type = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            // A null filename passes this test because "".equals(null) is false; savePlaylist then
            // rejects it and reports ERROR_SAVING.
            doSave = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            }
            else if (unexpandedPlaylist != null) {
                r = getResources();
                if (r != null) {
                    // Stored in the field before the tracks are added, so a CANCEL arriving during
                    // addTracks can reach it.
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                            unexpandedPlaylist.title );
                    if (expander != null) {
                        // The four arrays are handed to addTracks in the order files, titles,
                        // descriptions, types.
                        String[] files = r.getStringArray(res_files);
                        String[] titles = r.getStringArray(res_titles);
                        String[] descriptions = r.getStringArray(res_descriptions);
                        String[] types = r.getStringArray(res_type);
                        expander.artist = unexpandedPlaylist.artist;
                        expander.artwork = unexpandedPlaylist.artwork;
                        expander.description = unexpandedPlaylist.description;
                        expander.album = unexpandedPlaylist.album;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                types).build();
                    }
                }
            }
            // Checked after build, so a cancel during expansion discards the built playlist.
            if ((expander != null && expander.isCancelled())) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus (PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before loadedPlaylist is replaced and
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE writes the
                    // expanded version.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving happens after the EXPANDED broadcast, moving the status from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus (PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            // Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist (loadedPlaylist, filename);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            //handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so
     * CANCEL takes effect while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                //stop any loading/expanding
                if (loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                //stop right away instead of after the queued work
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the next step and before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus statusEnum) {
        this.status = statusEnum;
        SharedPreferences.Editor editor = null;
        SharedPreferences pref = this.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", statusEnum.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist on success, or null with status set to the reason. The time is taken
     * before reading, and fileAge is that time minus the file's timestamp: with a 86,400,000 ms
     * maximum and a timestamp 25 hours old, fileAge is 90,000,000, which exceeds the maximum, so
     * the status becomes STALE. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.read(this,  filename);
                // A cancelled read returns null without changing status; only a failed read
                // records ERROR_LOADING.
                if ((loader.isCancelled() ||  loader.isFailed())) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long fileAge = currentTime - loader.timestamp;
                if (maxAgeMillisecs > 0  &&  (fileAge < 0  ||  fileAge > maxAgeMillisecs)) {
                    //playlist file is stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);
                setStatus (PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                //playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                //playlist file error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not return after the SAVED broadcast ends in ERROR_SAVING plus an error
     * broadcast, including a null playlist, a null or empty filename and a failed write.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy, seeing SAVING, leaves this writer alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null ) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * The current status always goes with the error; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
