/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through LocalBroadcastManager broadcasts. Progress is kept as a PlaylistStatus name
 * in private SharedPreferences, so other components can read it through the static status helpers.
 * LOAD reads a file with Playlist.PlaylistLoader, checks its age, and on success keeps the
 * playlist in the static loadedPlaylist field. EXPAND builds a larger playlist from that stored
 * one and four string-array resources, and may then save it. SAVE writes the stored playlist to a
 * file. CANCEL is handled in onStartCommand, where it raises flags that the worker checks after
 * each long step.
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

public class Audio476315_PlaylistManager extends IntentService {
    
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix returns it.
     * Extras use EXTRA_PREFIX instead, which is a separate literal and is not built from this
     * value.
     */
    public final static String ACTION_PREFIX = "com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.";

    public final static String ACTION_LOAD = 
        ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = 
        ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = 
        ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = 
        ACTION_PREFIX + "action.CANCEL";
    
    public final static String BROADCAST_PREFIX = 
        ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = 
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = 
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = 
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = 
        BROADCAST_PREFIX + "ERROR";

    public final static String EXTRA_PREFIX = 
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.";
    public final static String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_FILENAME = 
        EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. A LOAD intent without
     * EXTRA_MAX_AGE_MILLISECS uses this value. The L makes the last multiplication long, although
     * the result would also fit in an int.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 
        24 * 60 * 60 * 1000L;
    
    /**
     * This field is static, so it outlives each service instance that IntentService creates and
     * stops between bursts of work. A successful LOAD sets it, and so does a successful EXPAND.
     * EXPAND and SAVE read it, and they see whatever the earlier requests in this process left
     * behind.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread. The status field mirrors the
     * value stored in SharedPreferences, and broadcastError reads this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * CANCEL sets this flag. The LOAD branch reads it after loadPlaylist returns, and the EXPAND
     * branch reads it before it builds anything.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    // Constructor
    
    public Audio476315_PlaylistManager() {
        
        super("Audio476315_PlaylistManager");
    }
    
    // Static functions
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * This reads the shared status from preferences, not the instance field, so any component with
     * a ContextWrapper can call it without a service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading, and isSavingOrExpanding counts it as saving too, because an
     * expand may end in a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return 
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return 
            status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The method returns UNKNOWN when the preferences have no STATUS key. A stored string that is
     * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
            cw.getSharedPreferences(
                "com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager", 
                Context.MODE_PRIVATE);
        
        if (
            prefs != null && 
            prefs.contains("STATUS")
        ) {
            status = PlaylistStatus.valueOf(
                prefs.getString(
                    "STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * The method builds an explicit LOAD intent aimed at this class, carrying only the filename
     * and a zero maximum age.
     */
    static Intent loadIntent(Context context, String filename) {        
        Intent intent = new Intent(
            Audio476315_PlaylistManager.ACTION_LOAD, 
            null, 
            context, 
            Audio476315_PlaylistManager.class);

        intent.putExtra(
            Audio476315_PlaylistManager.EXTRA_FILENAME, 
            filename);

        // Note: a zero value of EXTRA_MAX_AGE_MILLISECS means the loaded
        // file will always be considered fresh, and will never be
        // considered stale. 
        intent.putExtra(
            Audio476315_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            0L);
        
        return intent;
    }
    
    // instance methods

    private void setStatus(PlaylistStatus s) {
        // The field is updated first, for code on this instance. commit() then writes the name
        // synchronously, so getStatus in another component sees the new value once this method
        // returns.
        this.status = s;

        SharedPreferences prefs = 
            this.getSharedPreferences(
                "com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager", 
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {    
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so every caller sets the failure status
     * before calling this method. The filename and playlist ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio476315_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio476315_PlaylistManager.EXTRA_STATUS, this.status.name());
        
        if (filename != null) {
            intent.putExtra(Audio476315_PlaylistManager.EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(Audio476315_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The method returns a playlist only on the FRESH path and null in every other case. STALE,
     * NOT_FOUND or ERROR_LOADING are set when they apply. A cancelled loader leaves the status
     * unchanged at LOADING, and the caller's cancel check then handles it. A new loader is
     * assigned to the field before the read starts, so a CANCEL that arrives during the read can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        
        try {
            if (this.loader != null) {
                boolean checkFreshness = true;
                // The time is taken before the read, so the time spent reading the file is not
                // counted in the playlist's age.
                long timeNow = System.currentTimeMillis();
                
                // A FileNotFoundException thrown here ends up as NOT_FOUND, and any other
                // IOException ends up as ERROR_LOADING.
                this.loader.read(this, filename);
                
                // A loader cancelled or stopped during open is not read. The caller then checks
                // the cancel flags; a failed one is ERROR_LOADING.
                if (
                    this.loader.isCancelled() ||
                    this.loader.isFailed()
                ) {
                    checkFreshness = false;
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with the default maximum of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before timeNow, the age of 90,000,000 exceeds the limit, so
                    // the result is STALE and null. A timestamp later than timeNow gives a
                    // negative age, which also counts as stale.
                    long ageMillisecs = timeNow - this.loader.timestamp;
                    
                    if (
                        checkFreshness &&
                        // Note: zero value means never consider the 
                        // loaded file as stale. 
                        maxAgeMillisecs > 0 &&
                        (
                            ageMillisecs < 0 ||
                            ageMillisecs > maxAgeMillisecs
                        )
                    ) {
                        this.setStatus(PlaylistStatus.STALE);
                        checkFreshness = false;
                    }
                    else {
                        // The playlist is taken from the loader only after the freshness test passes.
                        p = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        checkFreshness = false;
                        // AudioService is told about the playlist here, before the caller runs its
                        // cancel checks and sends its broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
        } catch(FileNotFoundException e1) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            p = null;
        } catch(IOException e2) {
            e2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast that carries the filename. An IOException during the write has the same
     * outcome. On success the status becomes SAVED, and BROADCAST_PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean success = false;
        
        if(
            p != null && 
            filename != null && 
            !"".equals(filename)
        ) {
            this.setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader that does the writing. That loader replaces
            // any loader left from reading. onDestroy leaves the loader alone while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(p);

            if(this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    success = true;
                } catch(IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        } else {
            success = false;
        }
        
        if(success) {
            Intent intent = new Intent();
            intent.setAction(Audio476315_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio476315_PlaylistManager.EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    // Life-cycle methods
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The manager is obtained here, before any intent is handled, because every broadcast path
        // in onHandleIntent relies on it being non-null.
        this.broadcastManager = 
            LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start request, before the intent is queued. That
        // timing lets CANCEL reach a loader or expander that is working on the worker thread. The
        // CANCEL intent still goes to super and is queued, but onHandleIntent has no branch for it
        // and does nothing with it.
        if(
            intent != null && 
            ACTION_CANCEL.equals(intent.getAction())
        ) {
            this.cancelled = true;
            
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(this.expander != null) {
                this.expander.cancel();
            }
            
            this.stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        
        // Cancel unfinished loading (unless saving) and expanding.
        
        final Playlist.PlaylistLoader.LoaderState cancelledState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        // A loader that is still pending or running is marked cancelled. While the status is
        // SAVING, the loader holds the playlist being written and is left untouched.
        if(
            this.status != PlaylistStatus.SAVING &&
            this.loader != null &&
            (
                this.loader.isPending() ||
                this.loader.isRunning()
            )
        ) {
            this.loader.state = cancelledState;
        }

        // An expander that is still pending or running is cancelled through its own cancel method,
        // not by setting a state field directly.
        if (
            this.expander != null &&
            (
                this.expander.isPending() ||
                this.expander.isRunning()
            )
        ) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    // onHandleIntent
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // IntentService passes intents here one at a time, in order, so a LOAD that is queued
        // before an EXPAND finishes first.
        if(intent != null) {
            String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                
                // A missing extra falls back to one day. loadIntent passes 0 explicitly, which
                // turns off the staleness test.
                long maxAgeMillisecs = 
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                
                Playlist p = null;
                
                if (
                    filename != null &&
                    !"".equals(filename)
                ) {
                    p = this.loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Any of the three cancel signals discards the result, even when a playlist
                    // was read. In that case the playlist is not stored, although loadPlaylist may
                    // already have passed it to AudioService. The status becomes CANCELLED_LOADING
                    // and an error broadcast is sent.
                    if (
                        this.cancelled ||
                        (
                            this.loader != null &&
                            this.loader.isCancelled()
                        ) ||
                        (
                            this.expander != null &&
                            this.expander.isCancelled()
                        )
                    ) {
                        p = null;
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.
                                setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.
                                addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getLoadedPlaylist sees it.
                            Audio476315_PlaylistManager.
                                setLoadedPlaylist(p);

                            broadcastIntent.
                                putExtra(
                                    Audio476315_PlaylistManager.EXTRA_FILENAME, 
                                    filename);
                            
                            broadcastIntent.
                                putExtra(
                                    Audio476315_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                    p.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    
                    // We were either given no filename or an empty 
                    // filename:
                    
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                
                // EXPAND needs a playlist left by an earlier LOAD or EXPAND. Without one, the
                // status becomes ERROR_EXPANDING and an error broadcast goes out with no filename
                // and no ID.
                this.setStatus(PlaylistStatus.EXPANDING);
                
                Playlist p = Audio476315_PlaylistManager.getLoadedPlaylist();
                String id = (p != null ? p.id : null);
                boolean success = false;

                if (p != null) {
                    id = p.id;
                    success = true;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    success = false;
                }

                if(success) {
                    Playlist expandedPlaylist = null;

                    // Each resource ID defaults to 0 when its extra is missing.
                    // Resources.getStringArray throws Resources.NotFoundException for an ID that
                    // does not exist, and this method does not catch it, so callers supply all
                    // four IDs.
                    int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    
                    int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    
                    int descResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    int typesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still gives true, and savePlaylist then rejects the null name and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpand = (
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, 
                            false));
                    
                    // This early check catches a CANCEL that arrived before the work started. A
                    // CANCEL that arrives during addTracks is caught instead by the expander check
                    // after the build.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, p.id);
                        success = false;
                        return;
                    } else if(p != null) {
                        Resources r = this.getResources();
                        
                        if(r != null) {
                            // The expander takes the ID and title of the stored playlist, and the
                            // lines below copy its artist, description, album and artwork. The
                            // four resource arrays are handed to addTracks together as parallel
                            // arrays.
                            this.expander = 
                                new Playlist.PlaylistExpander(
                                    p.id, 
                                    p.title);
                            
                            if(this.expander != null) {
                                String[] files = 
                                    r.getStringArray(filesResId);
                                
                                String[] titles = 
                                    r.getStringArray(titlesResId);
                                
                                String[] descriptions = 
                                    r.getStringArray(descResId);
                                
                                String[] types = 
                                    r.getStringArray(typesResId);
                                
                                this.expander.artist = p.artist;
                                this.expander.description = p.description;
                                this.expander.album = p.album;
                                this.expander.artwork = p.artwork;
                                
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The result is checked for cancellation before it is used. A CANCEL on the
                    // main thread may have cancelled the expander while the build was running.
                    if (
                        this.expander != null &&
                        this.expander.isCancelled()
                    ) {
                        expandedPlaylist = null;
                        success = false;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if(expandedPlaylist != null) {
                        // Steps run in this order: status EXPANDED, AudioService notified, stored
                        // playlist replaced, ID broadcast, then an optional save. A save
                        // overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Playlist broadcastPlaylist = expandedPlaylist;
                        
                        if (broadcastPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.
                                setAction(
                                    Audio476315_PlaylistManager.
                                        BROADCAST_PLAYLIST_EXPANDED);
                            
                            broadcastIntent.
                                addCategory(Intent.CATEGORY_DEFAULT);

                            Audio476315_PlaylistManager.
                                setLoadedPlaylist(
                                    broadcastPlaylist);

                            broadcastIntent.
                                putExtra(
                                    Audio476315_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                    broadcastPlaylist.id);
                            
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpand) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is currently stored. If no playlist has been
                // loaded, savePlaylist reports ERROR_SAVING along with the filename.
                this.setStatus(PlaylistStatus.SAVING);

                Playlist loadedPlaylist = 
                    Audio476315_PlaylistManager.getLoadedPlaylist();
                
                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(loadedPlaylist, filename);
            }
        }
    }
}
