/*
 * An IntentService that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step writes its status to private
 * SharedPreferences through setStatus, so other components can query it with the static helpers
 * without binding to the service. A loaded or expanded playlist is kept in a static field, and
 * EXPAND and SAVE take their input from there, so a successful LOAD or EXPAND must come first.
 * CANCEL is handled in onStartCommand on the main thread. It sets flags and loader or expander
 * state that the worker checks between steps, which is why those fields are volatile.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio476308_PlaylistManager extends IntentService
{
  /**
   * This holds the last value passed to setStatus. Broadcasts report it, and onDestroy reads it on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * This is only ever set to true, in onStartCommand. A new service instance starts with it false.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Because it is static, it outlives each service instance, and getCurrentPlaylist and
   * setCurrentPlaylist share it.
   */
  private static Playlist currentPlaylist = null;


  public Audio476308_PlaylistManager()
  {
    super("Audio476308_PlaylistManager");
  }

  /**
   * The broadcast always carries the current status name, so callers set the failure status before
   * calling this. The filename and id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns null when the file is missing, stale, failed or cancelled, and the status tells these
   * apart. The loader is stored in the field before reading so that onStartCommand and onDestroy
   * can cancel it mid-read.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before the read, so the age is measured from when the load started.
        // Example: with the default maximum of 86400000 ms, a file stamped two hours earlier is
        // FRESH.
        final long nowMillisecs = System.currentTimeMillis();
        loader.read(this, filename);
        // A cancelled read changes no status here, and the caller reports it; a failed one is
        // ERROR_LOADING. Both return null.
        if (!loader.isCancelled() && !loader.isFailed())
        {
          // A timestamp later than the start time gives a negative age, which counts as stale
          // unless the maximum is non-positive.
          final long age = nowMillisecs - loader.timestamp;
          // a non-positive maximum age never makes the file stale
          if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (java.io.FileNotFoundException fnfe)
      {
        // This is caught before IOException because it is a subclass of it, so a missing file is
        // reported as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }

  /**
   * Returns UNKNOWN when the key was never written. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /**
   * These helpers read the persisted status, not an instance field, so they work from any context
   * without a running service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp. An intent
   * without this extra gets one day instead.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent loadIntent = null;
    loadIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.LOAD", null/*uri*/, context, Audio476308_PlaylistManager.class);
    loadIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L/*forceReload*/);
    return loadIntent;
  }
  
  public static String getActionPrefix()
  {
    return "com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.";
  }
  
  /**
   * commit writes synchronously, so the status is stored before the next step runs.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null)
      {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }
  
  /**
   * A null or empty filename, or no playlist, leads straight to ERROR_SAVING and an error
   * broadcast. Otherwise the loader field is replaced by one that wraps the playlist.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      catch (java.io.IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so a write under way is not marked
    // cancelled.
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) &&
        (loader.isPending() || loader.isRunning()))
    {
      // Cancelling the loader means setting its state field directly.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist;
        final String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // An empty or missing filename fails before any file access, and the broadcast carries
        // status ERROR_LOADING.
        if ((filename ==  null) || "".equals(filename))
        {
          playlist = null;
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,  null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation can come from the flag, the loader or the expander. Any of them turns the
          // result into CANCELLED_LOADING, even when a playlist was built.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
          {

            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before sending, so receivers can read the new playlist
              // through getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
              Intent broadcastIntent = new Intent();
              // This covers stale, missing and failed files. Receivers tell them apart by the
              // STATUS extra.
              broadcastIntent.setAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // The static field is copied once so the whole expansion works on the same base playlist.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null)
        {
          final String basePlaylistId = basePlaylist.id;
          Playlist expandedPlaylist;

          // Missing resource ids default to 0, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          final int filesResId = intent.getIntExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME");
          // A missing filename still passes this check. savePlaylist then rejects the null and
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          expandedPlaylist = null;

          // This check happens before any resources are read, so a CANCEL that arrived earlier
          // skips the build.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The expanded playlist takes its metadata from the base playlist and only gets
                // new tracks.
                this.expander.description = basePlaylist.description;
                this.expander.album = basePlaylist.album;
                this.expander.artwork = basePlaylist.artwork;
                this.expander.artist = basePlaylist.artist;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        
          // A cancel that arrives during addTracks or build takes priority over any playlist that
          // was produced.
          if ((this.expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService sees the expanded playlist before the static field changes and before
            // PLAYLIST_EXPANDED goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // Saving runs on the same worker call, after the expanded broadcast, so receivers get
            // EXPANDED before SAVED or an error.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // This saves whatever the static field holds. With no loaded or expanded playlist, it ends
        // in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * This runs on the main thread before the intent is queued, so CANCEL reaches a worker that is
   * busy on an earlier request. The CANCEL intent is still passed on to super, which queues it,
   * and onHandleIntent then treats it as a no-op.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && "com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
      {
        this.expander.cancel();
      }
      // stopSelf asks the service to stop, which leads to onDestroy and its own cancel checks.
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
