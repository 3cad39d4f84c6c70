/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions.
 * loadPlaylist and savePlaylist wrap a Playlist.PlaylistLoader, and expansion builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander. The playlist in use
 * sits in a static field that the loaded and expanded broadcasts set and that EXPAND and SAVE
 * read, so a load must succeed before those actions have anything to work on. Every status change
 * is also written to private SharedPreferences, which the static query methods read.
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

public class Audio476318_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string here starts with the value getActionPrefix returns, so
     * receivers can filter on that prefix; actions are matched by exact string in onHandleIntent
     * and onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED ="com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED ="com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED ="com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR ="com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so they do not match
	 * getActionPrefix.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID ="com.dalveto.ringtonesmlhero.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID ="com.dalveto.ringtonesmlhero.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID ="com.dalveto.ringtonesmlhero.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING ="com.dalveto.ringtonesmlhero.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS ="com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
            								"com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            								"com.dalveto.ringtonesmlhero.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            								"com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance, and a later EXPAND or SAVE handled
     * by a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    
    public Audio476318_PlaylistManager() {
        super("Audio476318_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, because only a positive maxAge
     * rejects a file; the 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        										Audio476318_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IOException,
     * recording a status for every case except cancellation, which onHandleIntent records
     * afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	playlistLoader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
        if (playlistLoader != null) {
	        try {
	        	// Taken before the read, so age is measured from when loading began; with maxAge
	        	// 86,400,000 and a file stamped 90,000,000 ms before now, age exceeds maxAge and
	        	// the result is STALE.
	        	long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
	        	
	        	if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
	        		if (playlistLoader.isFailed()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return null;

	        	} else {
	        		long lastModified = playlistLoader.timestamp;
	        		long age = now - lastModified;
	        		// A positive maxAge rejects files that are too old or dated in the future
	        		if ((maxAge > 0) && ((age < 0) || ((age >= 0) && (age > maxAge)))) {
	    	    		setStatus(PlaylistStatus.STALE);
	    	    		return null;
	        		}
	                playlist = playlistLoader.createPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it as
                    // the current playlist through broadcastPlaylistCreated.
                    AudioService.onPlaylistLoaded(playlist);
	        	}
                
            } catch (FileNotFoundException fnfe) {
	    		// This catch must come before the IOException one, since FileNotFoundException is
	    		// its subclass and the reverse order would not compile.
	    		setStatus(PlaylistStatus.NOT_FOUND);  
            
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);  
	        }
        }
       	return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored name must match a PlaylistStatus
     * constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The file name and the "STATUS" key must stay identical to those in setStatus, or readers
    	// and the writer would diverge.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			"com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
    	return status;
    }

    public static String getActionPrefix() {
		return "com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager.";
	}

    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
     * whose filename extra is present only when filename is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}

    	// While SAVING is recorded, onDestroy leaves the loader alone, so a save is not cancelled
    	// by the service stopping.
    	setStatus(PlaylistStatus.SAVING);
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
    		return;
    	}

	    try {
	    	playlistLoader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
	    }
    }
    
    /**
     * The field is updated first so broadcasts built right after read the new value; commit writes
     * synchronously, so the static readers see it at once.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
    			"com.dalveto.ringtonesmlhero.Audio476318.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
			    prefsEditor.putString("STATUS", status.name());
			    prefsEditor.commit();
			}
		}
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the status first, as each
     * call site does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    static Playlist getPlaylist() {
    	return currentPlaylist;
    }

    /**
     * The static checks read the persisted status, not the field, so they answer from any
     * component, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast helper can rely on
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Only a pending or running loader or expander is cancelled; the loader is cancelled by
    	// setting its state directly.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
    			((playlistLoader.isPending())	|| (playlistLoader.isRunning()))) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
    	if ((playlistExpander != null) &&
    			((playlistExpander.isPending())	|| (playlistExpander.isRunning()))) {
    		playlistExpander.cancel();
	    }
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService delivers queued intents here one at a time on its worker thread.
    	if (intent != null) {
	    	Playlist playlist = null;
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) { 
	    		// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
	    		// reports true from the start of the request.
	    		setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default is 86,400,000 ms, which is 24 hours.
	            long maxAge =
	            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if ((filename == null) || ("".equals(filename))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// A cancellation that arrives during the read replaces whatever status
				// loadPlaylist recorded, FRESH included, although AudioService has by then already
				// been given the playlist.
				if (cancelled ||
						((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled()))) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
				}

				// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the EXTRA_STATUS
				// extra carries which one.
				if (playlist == null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				// Besides broadcasting, this stores the playlist as the current one.
				if (playlist != null) {
			        broadcastPlaylistCreated(playlist, filename);
				}
				
	        } else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

	    		playlist = Audio476318_PlaylistManager.getPlaylist();
	    		String playlistId = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
			    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlist.id);
			    	return;
				} else if (playlist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
				        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				        if (playlistExpander != null) {
							// The caller must supply all four array IDs, because getStringArray is
							// called on each.
							int filesResID =
									intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							int titlesResID =
									intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							int descriptionsResID =
									intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							int trackTypesResID =
									intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					        String[] fileNames = resources.getStringArray(filesResID);
							String[] titles =
									resources.getStringArray(titlesResID);
							String[] descriptions =
									resources.getStringArray(descriptionsResID);
							String[] trackTypes =
									resources.getStringArray(trackTypesResID);
						    // The expander carries over the current playlist's id, title,
						    // description, album, artist and artwork, so the expanded playlist
						    // keeps the same identity.
						    playlistExpander.description = playlist.description;
						    playlistExpander.album = playlist.album;
						    playlistExpander.artist = playlist.artist;
						    playlistExpander.artwork = playlist.artwork;

							expandedPlaylist =
									playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes)
															.build();
				        }
					}
				}
				
				// Cancellation during addTracks or build wins even if build returned a playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
			    	setStatus(PlaylistStatus.EXPANDED);
            
                    // AudioService, the broadcast and the stored current playlist all get the
                    // expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
		        	broadcastPlaylistExpanded(expandedPlaylist, filename);
		        	// The save runs on the same worker thread right after the broadcast, so the
		        	// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		        	if (saveAfterExpanding) {
		        		savePlaylist(expandedPlaylist, filename);
		        	}
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
				}

	        } else if (ACTION_SAVE.equals(action)) {
	    		// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
	    		// error.
	    		setStatus(PlaylistStatus.SAVING);
	    		playlist = getPlaylist();
	        	savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
	        	
	        } else if (ACTION_CANCEL.equals(action)) {
	        }
    	}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent handles intents one
        // at a time and would reach it only after the running job ends; the queued CANCEL itself
        // does nothing there.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
        	if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
    			playlistExpander.cancel();
        	}
        	// Stopping the service triggers onDestroy, which repeats the cancellation of any
        	// pending or running loader or expander.
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
	}

    /**
     * The playlist is stored before sending, so a receiver calling getPlaylist sees it.
     */
    private void broadcastPlaylistCreated(Playlist playlist, String filename) {
        if (playlist != null) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        Audio476318_PlaylistManager.setPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Unlike the loaded broadcast, this one carries no filename extra, only the playlist id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        if (playlist != null) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        Audio476318_PlaylistManager.setPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
