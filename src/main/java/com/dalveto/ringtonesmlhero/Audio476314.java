/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, and binds to
 * AudioService for playback and to AudioCacheService for downloads. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by
 * Audio476314_PlaylistManager. That manager reports back through local broadcasts handled by
 * PlaylistManagerReceiver, which installs the list and hands it to the player service.
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with the
 * service, and a per-row context menu offers track info, sharing and setting a track as ringtone,
 * notification or alarm sound after the needed permissions. Shuffle and repeat modes live in a
 * shared preferences file and are pushed to both the local and the service playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, so every other path must cope
 * with the services being absent.
 */
package com.dalveto.ringtonesmlhero;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for its own control buttons, and as the row-click and row context-menu
 * listener that refreshList passes to AudioListAdapter.
 */
public class Audio476314 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnCreateItemContextMenuListener {
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the key
   * "material".
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /**
   * Context menu group ids select the action, while each menu item's id carries the playlist row
   * index, so onContextItemSelected recovers both from one MenuItem.
   */
  private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
  private static final int CONTEXTMENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXTMENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXTMENU_GROUP_SHARE = 4;
  private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;

  /**
   * Ids handed to showDialog, and then to onCreateDialog and onPrepareDialog, which build and fill
   * the matching dialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Stays -1 until onCreate resolves it through StringResolver.getDefaultIndex; the share paths
   * use it to name something when a track yields no text.
   */
  int fallbackNameIndex = -1;

  /**
   * These codes serve both as runtime permission request codes and as values of
   * pendingRequestCode. REQUEST_WRITE_SETTINGS_PERMISSION is used only for the activity result
   * from the system write-settings screen.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
  private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * -1 in either field means no ringtone request is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist row index for the pending ringtone request. It is stored before any dialog or system
   * prompt appears, because the callbacks that finish the request receive no row index of their
   * own.
   */
  private int pendingTrackIndex = -1;

  /**
   * Gate which context menu entries are added and whether selecting one acts; the share flag also
   * decides whether the share item is kept in the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareAsAction = true;

  private LocalBroadcastManager broadcastManager;
  private static boolean enabled = true;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  /**
   * Starting color for active controls; applyThemeColors replaces it when a color is passed in or
   * the theme supplies a toolbar resource.
   */
  private int selectedColor = -536870913;
  private int unselectedColor = -536870913;
  /**
   * serviceBound turns true only once the connection arrives, while serviceBindRequested turns
   * true as soon as bindService is called; onStop unbinds whenever a bind was requested.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;

  /**
   * Flipped on every blink tick; it starts false, so the first tick hides the current time and the
   * second shows it again.
   */
  private boolean timeVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
   * It is consumed once, by playerConnection or by refreshList, whichever first has both a
   * playlist and the service.
   */
  private int autoPlayTrack = -1;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;

  private View trackInfoView;
  private String statusText;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Null while the options menu has not been built or when the refresh item was removed;
   * progressRunning then remembers that the animation was asked for.
   */
  private MenuItem refreshMenuItem;
  private boolean progressRunning;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
   */
  private boolean needRefreshAction;
  /**
   * True when Playlist.isExpandable reports the track resources need expanding; such playlists are
   * saved in onStop and reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * True while the track info dialog is open; it is saved with the instance state so the dialog's
   * contents survive recreation.
   */
  boolean showingTrackInfo;

  /**
   * Track whose info is being fetched. It is parcelled into the saved state, so onPrepareDialog
   * starts the fetch again after recreation.
   */
  AudioItem pendingTrackItem;
  MetadataLoadTask pendingTask;
  /**
   * Uri of the last live stream whose metadata fetch returned null; isNewHtml skips fetching it
   * again. volatile makes a write from one thread visible to reads on any other.
   */
  volatile String lastBadHtml;
  private CacheSyncTask cacheTask;
  int trackInfoScrollY;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  private AudioCacheApi pendingHolder;
  private boolean cacheBound;
  /**
   * True only for a fresh launch that did not come from a notification; it asks for row 0 to start
   * once the list and the service are both ready.
   */
  private boolean autoPlayOnStart;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // serviceReference.get() may yield null. The later null checks on audioService cover that
      // case, and the playlist handover is then skipped.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      // Runs before the playlist handover below, so the controls reflect what the service already
      // holds.
      refreshPlayerUi();

      if ((audioService != null) && isPlayingCurrentPlaylist() &&
          (audioService.getState() == AudioService.State.Paused)) {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A non-empty service playlist that is the same playlist is adopted, so the row index and
        // shuffle order shown match what plays. A null or empty one is replaced by ours. A
        // different non-empty playlist is left untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // Every playlist handover in this class pairs a zero pendingSeekPosition with resume
            // turned off.
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);

            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;
          audioService.setResumeEnabled(false);
        }

        // A track index from the launching intent wins over the plain auto-start. Both flags are
        // cleared so playback starts only once per launch. If the playlist is still null here, the
        // flags stay set and refreshList applies them once the list arrives. As there, playback
        // starts only when the service is stopped, or paused while holding a different playlist.
        final boolean IS_IDLE = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

        // The playlist is non-null here because of the check that encloses this block.
        if (autoPlayTrack >= 0) {
          if (IS_IDLE) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (IS_IDLE) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }

      // Runs on every connection, even without a playlist, so the shuffle and repeat icons always
      // match the current modes.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Unlike the player connection, this code uses the service reference without a null check.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      // The active cache file is named before the merge request for the activity-specific cache
      // file, so the merge targets audio_cache.dat.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Audio476314_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The connection is gone, so the pending holder tied to it is dropped as well.
      cacheBound = false;
      pendingHolder = null;
    }
  };

  // Toggles the visibility of the current time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (timeVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }

        // Flips after the visibility is applied, so each tick shows the state chosen by the
        // previous one.
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service about once a second while playing and moves the seek bar and current time; a
   * position of -1 displays as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();

          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeCurrent(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeCurrent("0:00");
          }

          if (audioService.isPlaying()) {
            // Reschedules itself only while playing, so a pause ends the loop; refreshPlayerUi,
            // which a Playing broadcast calls, starts it again.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Records the request first, so the rationale dialog and onRequestPermissionsResult can find it.
   * Without storage permission it either explains and asks, or asks directly, and returns with the
   * request still pending. With permission it starts the job at once and clears the request.
   * Example: a ringtone request for row 3 with permission already granted calls
   * startSetRingtone(3, TYPE_RINGTONE).
   */
  private void requestWritePermissionAndSet(int requestCode,
      final int itemIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Asks with pendingRequestCode, so the result arrives under the same code as
                    // the menu action that began the request.
                    ActivityCompat.requestPermissions(Audio476314.this,
                        new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingRequestCode);

                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining clears the request, so a later result or activity return cannot
                    // act on a stale row.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;

                    break;
                }
              }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            };

        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            listener, cancelListener);

        // Returns with the request still pending; the answer arrives in
        // onRequestPermissionsResult.
        return;
      }

      ActivityCompat.requestPermissions(
          this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);

      return;
    }

    // Each request code maps to one RingtoneManager type; an unknown code does nothing but still
    // clears the pending request below.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_NOTIFICATION_SOUND_PERMISSION:
        startSetRingtone(itemIndex,
            RingtoneManager.TYPE_NOTIFICATION);

        break;

      case REQUEST_ALARM_SOUND_PERMISSION:
        startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * A named preferences file, separate from the activity-private one used by savePlaylistState; it
   * holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences(
        "com.dalveto.ringtonesmlhero.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Starts the manager service to load the saved playlist json, passing the maximum age given. The
   * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
   * expandPlaylist.
   */
  private void requestPlaylistRefresh(long maxAgeMilliSecs) {
    Intent loadIntent = new Intent(
        "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.action.LOAD",
        null, this, Audio476314_PlaylistManager.class);

    loadIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
        "Audio476314_playlist.json");

    loadIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliSecs);

    startService(loadIntent);
  }

  /**
   * A stored name wins, with SEQUENTIAL when none is stored. valueOf returns a constant or throws
   * IllegalArgumentException for an unknown name, so the fallbacks below run only when
   * getPlayerPreferences yields null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPlayerPreferences();
    Playlist.ShuffleMode mode = null;

    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());

      mode = Playlist.ShuffleMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is, plus the player state and current track,
   * into the activity's own preferences. refreshList reads listIndex back to restore the scroll
   * position. commit writes synchronously.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", index);

          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Same lookup order as getShuffleMode, with OFF as the stored default and the last fallback.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPlayerPreferences();
    Playlist.RepeatMode mode = null;

    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());

      mode = Playlist.RepeatMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return mode;
  }

  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService != null) && (this.playlist != null) &&
        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Write-settings permission is checked at runtime only from API 23 (M); older versions report it
   * as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }

    return Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE hides the ringtone
   * option and blocks setting a ringtone.
   */
  private boolean hasPhone() {
    TelephonyManager tm =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return ((tm == null) ? true :
        (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Any type other than the three RingtoneManager types throws IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the row gives an item,
   * the item is not a live stream and, for ringtones only, the device has a phone. Each failure
   * shows a long toast and returns. On success SetRingtoneService gets the item, the playlist
   * folder and the type, and its outcome comes back as broadcasts to SetRingtoneReceiver.
   */
  private void startSetRingtone(int itemIndex, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();

      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();

      return;
    }

    AudioItem track = null;

    if (playlist.isValidIndex(itemIndex)) {
      track = playlist.getItem(itemIndex);
    }

    if (track == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();

      return;
    }

    if (track.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream,
          getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();

      return;
    }

    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();

      return;
    }

    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

    setRingtoneIntent.putExtra(
        "com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM",
        track);

    setRingtoneIntent.putExtra(
        "com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER",
        playlist.folder);

    setRingtoneIntent.putExtra(
        "com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE",
        type);

    startService(setRingtoneIntent);
  }

  /**
   * With no menu item yet, the request is kept in progressRunning, and onCreateOptionsMenu starts
   * the animation once the item exists.
   */
  private void startRefreshAnimation() {
    progressRunning = (refreshMenuItem == null);

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressRunning = false;
  }

  /**
   * False for null and for the uri whose metadata fetch last came back empty, which makes
   * onPrepareDialog show empty info at once.
   */
  private boolean isNewHtml(String uri) {
    return (null != uri) && !uri.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * cache path exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return (audioCacheService != null) && (fileName != null) &&
        (fileName.length() > 0) &&
        new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * The seek bar is looked up again if needed, because onStop clears the cached reference.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setTimeCurrent("0:00");
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Hands newPlaylist to the service while carrying over the current row and player state. If the
   * service playlist differs from the activity's playlist field, which callers here set to
   * newPlaylist first, the row is worked out again. If it is unrelated, the method returns without
   * handing over. Example: the service list sits at row 4 but plays item Y, and Y is row 2 in
   * newPlaylist, so row 2 becomes current.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      Playlist.isLoggingEnabled();

      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        int index = servicePlaylist.getCurrentIndex();

        // The service's own index is trusted only when the item at that index is the one the
        // service is playing; otherwise the playing item is searched in the new list, first as an
        // item and then by uri.
        if ((index == -1) ||
            !AudioItem.isSameItem(servicePlaylist.getItem(index),
            audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();

          if (current != null) {
            index = newPlaylist.indexOf(current);

            if (index == -1) {
              index = newPlaylist.indexOfUri(current.uri);
            }
          } else {
            index = -1;
          }
        }

        // An index of -1 or one outside the new list leaves newPlaylist's current row as it was.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }

      // Runs whenever the service had a playlist and the unrelated-playlist return was not taken,
      // so the new list reports the real play state.
      newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.pendingSeekPosition = 0;
  }

  /**
   * Finds the seek bar again on each call, because onStop clears it. When the service plays this
   * playlist it fills in duration, position, total time and title and attaches a seek listener.
   * Otherwise it resets every control to the idle look and redraws the list.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar == null) {
      return;
    }

    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.isTrackLoaded()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when no text is set or it shows no_track, so a title or error
        // message set by a broadcast is kept.
        if ((trackTitleView == null) || (statusText == null) ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int pos = audioService.getCurrentPosition();
        String label = null;

        if (pos != -1) {
          seekBar.setProgress(pos);
          setTimeCurrent(TimeFormatter.format(pos));
        } else {
          label = "0:00";
          seekBar.setProgress(0);
          setTimeCurrent(label);
        }

        int total = audioService.getDuration();
        label = "0:00";

        if (total != -1) {
          label = TimeFormatter.format(total);
        }

        setTimeTotal(label);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // Replaced on every call. A user drag seeks only while this playlist is playing, but the
      // time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                int progress, boolean fromUser) {
              if (fromUser && (audioService != null)) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }

                setTimeCurrent(TimeFormatter.format(progress));
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

      // updatePlayPauseButtons checks the playlist match again, so a playing service with another
      // playlist still shows Play.
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (null != adapter) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent starts, the same slot
   * the load and expand paths fill and read through getLoadedPlaylist.
   */
  private void savePlaylist() {
    Intent savePlaylistIntent = new Intent(
        "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.action.SAVE",
        null, this, Audio476314_PlaylistManager.class);

    savePlaylistIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
        "Audio476314_playlist.json");

    Audio476314_PlaylistManager.setLoadedPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Forces the time visible, so stopping during a hidden phase of the blink does not leave it
   * hidden.
   */
  private void stopBlinking() {
    if ((blinkTimer != null) && (timeCurrentView != null)) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(int itemIndex) {
    // Negative indices, such as a row the adapter no longer reports, are ignored.
    if (itemIndex < 0) {
      return;
    }

    playTrack(itemIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu,
      final int itemIndex) {
    // Rows with no valid index get no menu at all; rows whose item is null get a generic title and
    // no track info entry.
    if ((playlist == null) || !playlist.isValidIndex(itemIndex)) {
      return;
    }

    AudioItem track = playlist.getItem(itemIndex);

    if (track != null) {
      menu.setHeaderTitle(track.title);
      menu.add(CONTEXTMENU_GROUP_TRACK_INFO, itemIndex, 0,
          R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a phone, so devices without telephony never offer it.
    if (ringtoneMenuEnabled && hasPhone()) {
      menu.add(CONTEXTMENU_GROUP_RINGTONE, itemIndex, 0,
          R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      menu.add(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0,
          R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      menu.add(CONTEXTMENU_GROUP_ALARM_SOUND, itemIndex, 0,
          R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(CONTEXTMENU_GROUP_SHARE, itemIndex, 0,
          R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio476314_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles the return from the system write-settings screen. If the permission is still missing,
   * the pending request is dropped. If it is granted and a request is pending, the flow moves on
   * to the storage permission step. Example: alarm on row 2 goes through
   * requestSettingsPermissionAndSet(3, 2), then this screen, then requestWritePermissionAndSet(3,
   * 2) and finally startSetRingtone(2, TYPE_ALARM).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_PERMISSION:
        if (!canWriteSettings()) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }

        if ((pendingRequestCode == -1) || (pendingTrackIndex == -1)) {
          break;
        }

        requestWritePermissionAndSet(pendingRequestCode,
            pendingTrackIndex);
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    final int id = v.getId();

    // Play always hands our playlist to the service first, then asks it to play the current row,
    // or row 0 without a playlist, with player type 0.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;

        Intent playIntent = new Intent(
            audioService.getPlayAction(), null,
            this, audioService.getClass());

        final int PLAYLIST_INDEX = (playlist != null) ?
            playlist.getCurrentIndex() : 0;

        playIntent.putExtra(
            "com.dalveto.ringtonesmlhero.extra.TRACK_INDEX",
            PLAYLIST_INDEX);

        playIntent.putExtra(
            "com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE",
            0);

        startService(playIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // Previous and Next go through the service only while it plays this playlist. Otherwise they
      // only call the playlist's own method and redraw the list, and nothing plays.
      if (isPlayingCurrentPlaylist()) {
        Intent prevIntent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());

        startService(nextIntent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two modes, with a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();

      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int MENU_ITEM_INDEX = item.getItemId();

    // Row entries always carry an index of 0 or more, so an id of -1 marks an item this menu did
    // not add.
    if (MENU_ITEM_INDEX == -1) {
      return super.onContextItemSelected(item);
    }

    final int MENU_ITEM_GROUP = item.getGroupId();

    // Besides the explicit returns, every break out of this switch falls to the final return true,
    // so only an id of -1 and unknown groups reach the superclass.
    switch (MENU_ITEM_GROUP) {
      case CONTEXTMENU_GROUP_TRACK_INFO: {

        // Only records the track and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog.
        if (playlist != null) {
          AudioItem track = playlist.getItem(MENU_ITEM_INDEX);

          if (track != null) {
            pendingTrackItem = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }

        return true;
      }

      case CONTEXTMENU_GROUP_RINGTONE:

        // Ringtone, notification and alarm entries each ask for write-settings permission first,
        // and then for storage permission.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestWritePermissionAndSet(REQUEST_RINGTONE_PERMISSION,
                MENU_ITEM_INDEX);
          } else {
            requestSettingsPermissionAndSet(REQUEST_RINGTONE_PERMISSION,
                MENU_ITEM_INDEX);
          }

          return true;
        }

        break;

      case CONTEXTMENU_GROUP_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestWritePermissionAndSet(
                REQUEST_NOTIFICATION_SOUND_PERMISSION, MENU_ITEM_INDEX);
          } else {
            requestSettingsPermissionAndSet(
                REQUEST_NOTIFICATION_SOUND_PERMISSION, MENU_ITEM_INDEX);
          }

          return true;
        }

        break;

      case CONTEXTMENU_GROUP_ALARM_SOUND:

        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestWritePermissionAndSet(
                REQUEST_ALARM_SOUND_PERMISSION, MENU_ITEM_INDEX);
          } else {
            requestSettingsPermissionAndSet(
                REQUEST_ALARM_SOUND_PERMISSION, MENU_ITEM_INDEX);
          }

          return true;
        }

        break;

      case CONTEXTMENU_GROUP_SHARE: {

        // Shares the row's track text, not the one that is playing, as plain text through the
        // system chooser flow of ACTION_SEND.
        if (shareMenuEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem track = playlist.getItem(MENU_ITEM_INDEX);

            if (track != null) {
              String nowPlayingText = getNowPlayingText(track);

              // An empty text is replaced by listening_to applied to the name from
              // fallbackNameIndex.
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    StringResolver.resolve(this, fallbackNameIndex));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(Audio476314.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio476314.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }

        break;
      }

      // Download into the cache, then play.
      case 11: {

        // Only cacheable tracks that are not live streams can be downloaded; other rows fall
        // through to break.
        if (playlist != null) {
          AudioItem track = playlist.getItem(MENU_ITEM_INDEX);

          if ((track != null) && track.isCacheable() &&
              !track.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code, because PendingIntent.getService with
            // flags 0 returns an existing matching PendingIntent for an equal intent and the same
            // code.
            final int REQUEST_CODE = NotificationIdGenerator.next();

            final Playlist PLAYLIST = playlist;
            final String TITLE = track.title;

            Intent playIntent = new Intent(
                "com.dalveto.ringtonesmlhero.audio.action.PLAY", null,
                this, AudioService.class);

            playIntent.putExtra(
                "com.dalveto.ringtonesmlhero.extra.TRACK_INDEX",
                MENU_ITEM_INDEX);

            playIntent.putExtra(
                "com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE",
                0);

            if (PLAYLIST != null) {
              playIntent.putExtra(
                  "com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID",
                  PLAYLIST.id);
            }

            playIntent.putExtra(
                "com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX",
                Audio476314_PlaylistManager.getActionPrefix());

            if ((TITLE != null) && !TITLE.isEmpty()) {
              playIntent.putExtra(
                  "com.dalveto.ringtonesmlhero.extra.TITLE", TITLE);
            }

            Intent loadIntent =
                Audio476314_PlaylistManager.createLoadIntent(this,
                "Audio476314_playlist.json");

            // The play intent carries a second PendingIntent that starts the manager's load of the
            // same playlist json.
            playIntent.putExtra(
                "com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                NotificationIdGenerator.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this,
                REQUEST_CODE, playIntent, 0);

            // With the cache service bound the download is requested directly; otherwise a
            // DOWNLOAD intent with the autoplay flag and the play PendingIntent starts the
            // service.
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true,
                    pendingIntent);
              } else {
                Intent autoPlayIntent = new Intent(
                    "com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);

                autoPlayIntent.putExtra(
                    "com.dalveto.ringtonesmlhero.extra.FROM_URI",
                    track.uri);

                autoPlayIntent.putExtra(
                    "com.dalveto.ringtonesmlhero.extra.AUTOPLAY",
                    true);

                autoPlayIntent.putExtra(
                    "com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT",
                    pendingIntent);

                startService(autoPlayIntent);
              }
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();

              return true;
            }

            getEventName();
            getActivityTitleForAnalytics();

            return true;
          }
        }

        break;
      }

      // Download into the cache without playing.
      case 12: {

        if (playlist != null) {
          AudioItem track = playlist.getItem(MENU_ITEM_INDEX);

          // Same eligibility as the download-and-play case, but without autoplay.
          if ((track != null) && track.isCacheable() &&
              !track.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(track.uri);
            } else {
              Intent downloadIntent =
                  new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra(
                  "com.dalveto.ringtonesmlhero.extra.FROM_URI",
                  track.uri);

              downloadIntent.putExtra(
                  "com.dalveto.ringtonesmlhero.extra.AUTOPLAY",
                  false);

              startService(downloadIntent);
            }

            return true;
          }
        }

        break;
      }

      case 13: {

        // Cancelling needs the bound cache service; there is no intent fallback here.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem track = playlist.getItem(MENU_ITEM_INDEX);

          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
            return true;
          }
        }

        break;
      }

      // Play the selected track.
      case 14:
      case 15:
        // Plays the row through playTrack, the same as a row tap.
        playTrack(MENU_ITEM_INDEX);

        getEventName();
        getActivityTitleForAnalytics();

        return true;

      // Pause the selected track if it is the current one.
      case 16:

        // Acts only when the service holds this playlist and the row is its current one; otherwise
        // it breaks, which still reports the item as handled.
        if ((audioService != null) && (playlist != null)) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(MENU_ITEM_INDEX)) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);

            Intent pauseIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(pauseIntent);
            return true;
          }
        }

        break;

      // Stop the selected track if it is the current one.
      case 17:

        // Same guard as the pause case, followed by a stop intent.
        if ((audioService != null) && (playlist != null)) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(MENU_ITEM_INDEX)) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);

            Intent stopIntent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(stopIntent);

            return true;
          }
        }

        break;

      // Rewind the selected track to the beginning.
      case 18:

        if ((audioService != null) && (playlist != null)) {
          // For the current row the player also seeks to 0. For any row the cache progress is
          // zeroed when the cache service is bound, and then the list is redrawn.
          boolean needRefresh = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(MENU_ITEM_INDEX)) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setItemProgress(
                  playlist.getUri(MENU_ITEM_INDEX), 0);
            }

            needRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(
                playlist.getUri(MENU_ITEM_INDEX), 0);

            needRefresh = true;
          }

          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }

        break;

      // Delete the cached file of the selected track.
      case 19: {

        if (playlist != null) {
          AudioItem track = playlist.getItem(MENU_ITEM_INDEX);

          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(track.uri);
              return true;
            }

            // Without the bound cache service, a DELETE intent carrying the track uri starts the
            // service instead.
            Intent removeIntent =
                new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);

            removeIntent.putExtra(
                "com.dalveto.ringtonesmlhero.extra.FROM_URI",
                track.uri);

            startService(removeIntent);
            return true;
          }
        }

        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Order matters here: the music controls are inflated before their buttons are looked up, the
   * RecyclerView and layout manager exist before refreshList, and saved state is read before the
   * refresh age is chosen. The playlist then comes from one of three routes: a refresh request to
   * the manager, a direct build from resources, or waiting on a manager that is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio476314_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated view keeps the id from its own layout instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);

      View musicControls = stub.inflate();

      if (musicControls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton imgButton = (ImageButton)findViewById(R.id.prev);

    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    imgButton = (ImageButton)findViewById(R.id.next);

    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    imgButton = (ImageButton)findViewById(R.id.indicator_repeat);

    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackNameIndex == -1) {
      fallbackNameIndex = StringResolver.getDefaultIndex(this);
    }

    boolean needToAutoExpand = false;

    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");

      needToAutoExpand = showingTrackInfo;

      // The key must match the one written in onSaveInstanceState, spelling included.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
          "GettingTrackInfo");

      // A fetch in progress also counts as a reason to load the playlist with no age limit.
      if (pendingTrackItem != null) {
        needToAutoExpand = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");

      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressRunning =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean isFromNotification = false;
    Intent startingIntent = getIntent();

    if (startingIntent != null) {
      autoPlayTrack =
          startingIntent.getIntExtra("AutoPlayTrack", -1);

      isFromNotification =
          startingIntent.getBooleanExtra("fromNotification", false);
    }

    // Example: a fresh launch gives true, a launch with the "fromNotification" extra gives false,
    // and any recreation with saved state gives false.
    autoPlayOnStart = (savedInstanceState == null) &&
        !isFromNotification;

    // When the manager is idle, an expandable playlist is refreshed with no age limit if track
    // info must be restored, and with one day (86,400,000 ms) otherwise. A non-expandable playlist
    // is built here from the resource arrays.
    if (!Audio476314_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio476314_track_types,
          R.array.Audio476314_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        requestPlaylistRefresh(
            (showingTrackInfo || needToAutoExpand) ? 0 :
            DateUtils.DAY_IN_MILLIS);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.resourcePath = "Audio476314/playlist_906711_714185_476314";

        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Audio476314_track_files,
            R.array.Audio476314_track_titles,
            R.array.Audio476314_track_descriptions,
            R.array.Audio476314_track_types);

        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.playlistId = getClass().getName();

        // Built synchronously and shown at once; if the service is not bound yet, playerConnection
        // hands the list over later.
        playlist = resourceExpander.build();

        refreshList();
      }
    } else {
      // While the manager is busy, the flags are worked out only on a fresh launch, because a
      // recreation already restored them from saved state.
      if (savedInstanceState == null) {
        needRefreshAction = Playlist.isExpandable(this,
            R.array.Audio476314_track_types,
            R.array.Audio476314_track_files);

        playlistExpandable = needRefreshAction;
      }

      if (Audio476314_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(
        R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the active color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * The progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
   * builds a fresh one. The track info dialog keeps its inflated view in trackInfoView for
   * onPrepareDialog and onSaveInstanceState. Closing it either way clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(
            getString(R.string.getting_track_info));

        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;
      }

      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
            null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();

        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced onto the toolbar as an always-shown action with its share icon;
    // with shareAsAction false it is removed.
    if (shareAsAction) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // A refresh animation requested before the menu existed starts here, now that refreshMenuItem
    // is set.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressRunning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(
        R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The fetch task is cancelled and every reference is dropped, so no listener later works on
    // this destroyed activity's fields.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();

        handled = true;
        break;

      case R.id.stop:
        handled = true;

        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(stopIntent);
        }

        break;

      // The shuffle choices leave handled false, so after changing the mode the item also goes to
      // the superclass.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // The repeat choices act only with a playlist; otherwise they too go to the superclass.
      case R.id.repeat_mode_off:

        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_single:

        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_all:

        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;

      // The scroll position is saved before the expansion replaces the list.
      case R.id.refresh:
        handled = true;
        savePlaylistState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        break;

      case R.id.share: {
        String nowPlayingText = "";

        // The text comes from the service's loaded track first, with its uri added for remote
        // items. Without a loaded track it comes from the playlist's current row, and when empty
        // from fallbackNameIndex. Example: a loaded remote track titled "Song" with uri u gives
        // listening_to("Song") followed by a space and u.
        if ((audioService != null) && audioService.isTrackLoaded()) {
          String trackTitle = audioService.getNowPlayingText();

          if ((null != trackTitle) && (trackTitle.length() > 0) &&
              !trackTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to,
                trackTitle);
          }

          AudioItem track = audioService.getCurrentItem();

          if ((null != track) && track.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }

            nowPlayingText += track.uri;
          }
        } else if ((playlist != null) &&
            (playlist.getCurrentIndex() != -1)) {
          nowPlayingText = getNowPlayingText(
              playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              StringResolver.resolve(this, fallbackNameIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      }

      default:
        handled = false;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // The scroll position is saved on every pause, so refreshList can restore it after a restart.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the five sections (title, artist, album, year, stream info, description). Each empty
    // section has its heading, line and text hidden; a missing title shows track_has_no_title. The
    // description section also restores the saved scroll offset after layout via post.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView)trackInfoView.findViewById(
            R.id.title_text);

        if (textView != null) {
          textView.setText(((trackInfoTitle == null) ||
              (trackInfoTitle.length() <= 0)) ?
              getString(R.string.track_has_no_title) : trackInfoTitle);
        }

        View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(
            R.id.artist_text);

        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingTextView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingTextView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast == null) ||
            (trackInfoShoutcast.length() <= 0)) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingTextView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription == null) ||
            (trackInfoDescription.length() <= 0)) {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingTextView != null) {
            headingTextView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                R.id.scrollview);

            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out; scrolling at once
              // could be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // onPrepareDialog runs every time the dialog is shown, including after recreation with a
      // saved pendingTrackItem, so the fetch starts again from here.
      final AudioItem THIS_TRACK = pendingTrackItem;

      if (THIS_TRACK != null) {
        // Live streams use MetadataFetchTask unless the uri failed before; assets read tags from
        // the packaged file; every other uri goes to RemoteStreamInfoTask.
        if (THIS_TRACK.type.isLiveStream()) {
          if (isNewHtml(THIS_TRACK.uri)) {
            pendingTrackItem = THIS_TRACK;

            final MetadataFetchTask.Listener LISTENER =
                new MetadataFetchTask.Listener() {
                  @Override
                  public void onMetadataLoaded(ChoiceResult metadata) {
                    if (metadata == null) {
                      // A null result marks the uri as bad and falls back to empty info, so the
                      // next request for this stream skips the fetch.
                      lastBadHtml = THIS_TRACK.uri;
                      metadata = ChoiceResult.empty();
                    }

                    showTrackInfoDialog(THIS_TRACK, metadata);
                  }
                };

            MetadataFetchTask task = new MetadataFetchTask(LISTENER);

            pendingTask = task;
            task.execute(new String[] { THIS_TRACK.uri });
          } else {
            showTrackInfoDialog(THIS_TRACK,
                ChoiceResult.empty());
          }
        } else {
          pendingTrackItem = THIS_TRACK;

          MetadataLoadTask.Listener LISTENER = new MetadataLoadTask.Listener() {
            @Override
            public void onMetadataLoaded(String title, String album,
                String artist, String year) {
              pendingTask = null;
              pendingTrackItem = null;

              // An empty tag title falls back to the playlist title; the stream info field is
              // emptied because file tags have none.
              trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                  title : THIS_TRACK.title;
              trackInfoAlbum = album;
              trackInfoArtist = artist;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = THIS_TRACK.description;
              trackInfoScrollY = 0;

              // The dialog swap is posted to the handler, so it runs as its own message after the
              // listener returns.
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };

          if (THIS_TRACK.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(LISTENER);

            pendingTask = task;

            try {
              String fromUri = THIS_TRACK.uri;
              // The list may still be loading when a restart shows this dialog again.
              String folder = (playlist != null) ? playlist.folder : null;
              String filename = fromUri;

              // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" among the assets; a
              // null or empty folder opens the uri as given.
              if ((folder != null) && !"".equals(folder)) {
                filename = folder + "/" + fromUri;
              }

              AssetFileDescriptor afd = getAssets().openFd(filename);

              task.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              // A failed open clears the pending fetch, reports the track title in a toast and
              // closes the progress dialog.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(Audio476314.this,
                        getString(R.string.error_loading_audio_file,
                        THIS_TRACK.title),
                        Toast.LENGTH_LONG).show();

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            RemoteStreamInfoTask task = new RemoteStreamInfoTask(LISTENER);

            pendingTask = task;
            task.execute(new String[] { THIS_TRACK.uri });
          }
        }
      } else {
        // With no pending track, such as one cancelled before recreation, the progress dialog is
        // only closed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the checked shuffle and repeat items follow the current
    // stored modes.
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu subMenu = item.getSubMenu();

      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem modeItem = subMenu.findItem(itemId);

        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu subMenu = item.getSubMenu();

      if (subMenu != null) {
        int itemId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();

        switch (mode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }

        MenuItem modeItem = subMenu.findItem(itemId);

        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Results arrive under the same request codes used for the menu actions. The row index comes
    // from pendingTrackIndex, not from the result.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:

        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex,
              RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case REQUEST_NOTIFICATION_SOUND_PERMISSION:

        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex,
              RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case REQUEST_ALARM_SOUND_PERMISSION:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
    }

    // Cleared for every code and every outcome, denial included, so a later activity result cannot
    // replay the request.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists react: an EXPANDED status expands again, a SAVED status asks for a
    // load with a one-day age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.reloadAds();

      final PlaylistStatus STATUS =
          Audio476314_PlaylistManager.readStatus(this);

      if (STATUS == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (STATUS == PlaylistStatus.SAVED) {
        requestPlaylistRefresh(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration-change restart is under way; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Keys mirror the reads in onCreate. The scroll offset is taken from the live dialog view only
    // while it is showing, so an older offset would otherwise be lost.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(
          R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady",
        progressRunning);

    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Player type preference, re-read on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds at most once per start/stop cycle; the bind intent carries the START action and player
    // type 0.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent startIntent = new Intent(
          "com.dalveto.ringtonesmlhero.audio.action.START", null, this,
          AudioService.class);

      startIntent.putExtra(
          "com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);

      bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when null, and onStop unregisters and clears it, so
    // registrations never pile up.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED");
      filter.addAction(
          "com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(
          "com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED");
      filter.addAction(
          "com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalveto.ringtonesmlhero.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET");

      filter.addAction(
          "com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction(
          "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction(
          "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction(
          "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction(
          "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Shows whatever state is known now, before the service connection or any broadcast arrives.
    refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding, which would
    // write the file anyway.
    if (playlistExpandable && !Audio476314_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bind whose connection has not arrived yet is released too.
    if (serviceBindRequested) {
      // Unbinding right after a bind request whose connection never arrived keeps the bind and
      // unbind calls balanced.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Views are dropped so the next start looks them up again in the current layout.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor,
      int vibrantBodyTextColor) {
    // -1 means no vibrant color was found; the controls keep their background but still recolor
    // with the body text color.
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;

      LinearLayout musicControls =
          (LinearLayout)findViewById(R.id.music_controls);

      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(vibrantBodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Records the request, then asks for confirmation. On OK it opens the system write-settings
   * screen for this package and the flow resumes in onActivityResult with code 50. Cancel, back or
   * the negative button drops the request.
   */
  private void requestSettingsPermissionAndSet(int requestCode, final int itemIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = itemIndex;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.dalveto.ringtonesmlhero"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  /**
   * Reuses one Toast, so quick mode changes replace the text instead of queuing several toasts.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (null != toast) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The active color is the theme primary's contrasting color, or the color passed in, and the
   * inactive color is derived from the primary and the active one. Transport buttons and texts get
   * the active color; shuffle and repeat start inactive until their indicators are updated.
   */
  private void applyThemeColors(int defaultColor) {
    int resId;

    if (defaultColor == -1) {
      if ((resId = ThemeUtils.getResourceIdFromAttr(this,
          R.attr.toolbar_theme)) != 0) {
        selectedColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(
            this, resId));
      }
    } else {
      selectedColor = defaultColor;
    }

    unselectedColor = selectedColor;

    if ((resId = ThemeUtils.getResourceIdFromAttr(this,
        R.attr.toolbar_theme)) != 0) {
      unselectedColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getPrimaryColor(this, resId), selectedColor);
    }

    ImageView imageView;
    TextView textView;

    imageView = (ImageView)findViewById(R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(selectedColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(selectedColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(selectedColor);
    }

    textView = (TextView)findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(selectedColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);

    if (imageView != null) {
      imageView.setColorFilter(selectedColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);

    if (imageView != null) {
      imageView.setColorFilter(selectedColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      imageView.setColorFilter(unselectedColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      imageView.setColorFilter(unselectedColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);

    if (textView != null) {
      textView.setTextColor(selectedColor);
    }
  }

  private void setTimeTotal(String time) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /**
   * The playlist's current row is set first, so the list can mark it even without the service.
   * Playback starts only when the adapter returns an item for the row and the service reference
   * exists. Clearing trackTitleView forces a fresh lookup on the next title update.
   */
  private void playTrack(int itemIndex) {
    if ((playlist != null)) {
      playlist.setCurrentIndex(itemIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = adapter.getItem(itemIndex);
    }

    if ((null != item) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.pendingSeekPosition = 0;
      audioService.setResumeEnabled(false);

      Intent playIntent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());

      playIntent.putExtra(
          "com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", itemIndex);

      startService(playIntent);
      trackTitleView = null;

      // A second bind is requested when the connection is not up yet; otherwise the controls
      // refresh at once.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  private void setTimeCurrent(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of Play and Pause is visible, and Pause only while the service plays this
    // playlist.
    boolean playing = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String value) {
    // Stored even when the view is missing, so the text survives in saved state and comes back in
    // onCreate.
    statusText = value;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(value);
    }
  }

  /**
   * Builds a base playlist with the current modes, puts it in the manager's static slot, and
   * starts an EXPAND that also saves afterwards. The outcome returns as PLAYLIST_EXPANDED or
   * ERROR, and both stop the refresh animation.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio476314_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.resourcePath = "Audio476314/playlist_906711_714185_476314";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();

    Audio476314_PlaylistManager.setLoadedPlaylist(expander.build());

    expandIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio476314_track_files);

    expandIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio476314_track_titles);

    expandIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio476314_track_descriptions);

    expandIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio476314_track_types);

    expandIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
        "Audio476314_playlist.json");

    expandIntent.putExtra(
        "com.dalveto.ringtonesmlhero.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(expandIntent);
    startRefreshAnimation();
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and afterwards only receives the new playlist, so scroll state
    // and view holders are kept.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio476314));
    } else {
      AudioListAdapter adapter =
          (AudioListAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      if (null != layoutManager) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Without a playlist or service the autoplay flags are left untouched for playerConnection to
    // apply. A track from the intent wins over autoplay of row 0, and playback starts only when
    // the service is stopped, or paused on another playlist.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        final boolean IS_SAME_PLAYLIST =
            playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !IS_SAME_PLAYLIST)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        final boolean IS_SAME_PLAYLIST =
            playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !IS_SAME_PLAYLIST)) {
          playTrack(0);
        }
      } else {
        // Neither flag is set, so there is nothing to clear.
        return;
      }

      autoPlayOnStart = false;
    }
  }

  private static String getEventName() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Applies the mode to the service and the local playlist, redraws the indicator and stores the
   * name under REPEAT_MODE; the toast appears only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode,
      String mesg) {
    if (null != audioService) {
      audioService.setRepeatMode(mode);
    }

    if (null != playlist) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPlayerPreferences();

    if (null != prefs) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if ((null != mesg) && (mesg.length() > 0)) {
      showToast(mesg);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

    if (null != imageView) {
      // ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS end with the active color, while OFF
      // and any other mode use the inactive one.
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));

          imageView.setColorFilter(unselectedColor,
              android.graphics.PorterDuff.Mode.SRC_IN);

          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));

          imageView.setColorFilter(selectedColor,
              android.graphics.PorterDuff.Mode.SRC_IN);

          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));

          imageView.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));

          imageView.setColorFilter(selectedColor,
              android.graphics.PorterDuff.Mode.SRC_IN);

          break;

        default:

          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));

          imageView.setColorFilter(unselectedColor,
              android.graphics.PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageBtn = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (null != imageBtn) {
      int color = unselectedColor;

      // Only SHUFFLE is drawn in the active color; every other mode also resets the icon.
      switch (mode) {
        case SHUFFLE:
          color = selectedColor;
          break;

        case SEQUENTIAL:
        default:
          imageBtn.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          break;
      }

      imageBtn.setColorFilter(color,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String mesg) {
    if (null != playlist) {
      playlist.shuffleMode = mode;

      // Turning shuffle on reorders the local list at once, while turning it off only changes the
      // mode field.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioServicePlaylist = null;

    if (null != audioService) {
      audioServicePlaylist = audioService.getPlaylist();
    }

    if (null != audioServicePlaylist) {
      audioServicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is reordered only when its order differs from ours. When both are the
        // same instance, adopted in playerConnection, the local shuffle already applied, and it is
        // not shuffled a second time.
        final boolean IS_ORDER_CHANGED =
            (playlist != null) ?
            !audioServicePlaylist.hasSameOrder(playlist) :
            true;

        if (IS_ORDER_CHANGED) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPlayerPreferences();

    if (null != prefs) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if ((null != mesg) && (mesg.length() > 0)) {
      showToast(mesg);
    }
  }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Builds "title (album, artist, year)", listing only the parts present, and appends the uri for
   * remote items. Title "Song" with album "A" and year "1999" gives "Song (A, 1999)". An empty title
   * uses the uri, or an empty string, with no parenthetical part. The result is always wrapped in
   * listening_to.
   */
  private String getNowPlayingText(AudioItem track) {
    String text = "";

    // The do/while(false) block lets each early case break to the single return below.
    do {
      if (null == track) {
        break;
      }

      text = track.title;

      if ((null == text) || (text.length() <= 0)) {
        if (!TextUtils.isEmpty(track.uri)) {
          text = track.uri;
        } else {
          text = "";
        }

        break;
      }

      String album = track.album;
      String artist = track.artist;
      String year = track.year;
      final boolean HAS_ALBUM = (album != null) && (album.length() > 0);
      final boolean HAS_ARTIST = (artist != null) && (artist.length() > 0);
      final boolean HAS_YEAR = (year != null) && (year.length() > 0);

      if (HAS_ALBUM || HAS_ARTIST || HAS_YEAR) {
        text += " (";

        if (HAS_ALBUM) {
          text += album;

          if (HAS_ARTIST) {
            text += ", " + artist;
          }

          if (HAS_YEAR) {
            text += ", " + year;
          }
        } else if (HAS_ARTIST) {
          text += artist;

          if (HAS_YEAR) {
            text += ", " + year;
          }
        } else if (HAS_YEAR) {
          text += year;
        }

        text += ")";
      }

      final boolean IS_REMOTE = track.isRemote();

      if (IS_REMOTE) {
        final boolean HAS_TITLE = (null != text) && (text.length() > 0);

        if (HAS_TITLE) {
          text += " ";
        }

        text += track.uri;
      }
    } while (false);

    return getString(R.string.listening_to, text);
  }

  /**
   * Clears the pending fetch at once, then builds the text on the main thread. An empty result
   * shows only the item's title and description. Otherwise the title gains the current song after
   * two line separators, and the shoutcast section lists status, listeners and bitrate. A
   * choice.online of 0 reads as offline.
   */
  void showTrackInfoDialog(final AudioItem THIS_TRACK,
      final ChoiceResult choice) {
    // Cleared before posting, so a cancel or a save that happens first sees no fetch in progress.
    pendingTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String title = "";
          String shoutcast = "";
          String artist = "";
          String album = "";
          String year = "";
          String description = THIS_TRACK.description;

          do {
            if ((null == choice) || choice == ChoiceResult.empty()) {
              title = THIS_TRACK.title;
              shoutcast = "";
              break;
            }

            // Sections are joined with the platform line separator.
            String newline = System.getProperty("line.separator");

            title = THIS_TRACK.title;

            if (choice.getSongTitle().length() > 0) {
              title += newline + newline + choice.getSongTitle();
            }

            // The listener, peak, maximum and bitrate lines are added under the status line in
            // that order.
            shoutcast = (choice.online != 0) ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);

            shoutcast += newline + getString(
                R.string.metadata_current_listeners,
                choice.currentListeners, choice.uniqueListeners);

            shoutcast += newline + getString(
                R.string.metadata_peak_listeners,
                choice.peakListeners);

            shoutcast += newline + getString(
                R.string.metadata_max_listeners,
                choice.maxListeners);

            shoutcast += newline + getString(
                R.string.metadata_bitrate,
                choice.bitrate);
          } while (false);

          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = artist;
          trackInfoAlbum = album;
          trackInfoYear = year;
          trackInfoDescription = description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(THIS_TRACK.uri);
        }
      });
    }
  }

  void dismissLoadingTrackInfoDialog() {
    // Drops the fetch references without touching any dialog.
    pendingTask = null;
    pendingTrackItem = null;
  }

  void updateTrackInfoDialog() {
    // Makes the next showing of the info dialog start at the top.
    trackInfoScrollY = 0;
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the manager's results: LOADED and EXPANDED install the new playlist, NOT_LOADED falls
   * back to expanding, and ERROR stops the animation only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String ACTION_PLAYLIST_LOADED = "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_LOADED";
      final String ACTION_PLAYLIST_NOT_LOADED = "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      final String ACTION_PLAYLIST_SAVED = "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_SAVED";
      final String ACTION_PLAYLIST_EXPANDED = "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      final String ACTION_ERROR = "com.dalveto.ringtonesmlhero.Audio476314.PlaylistManager.broadcast.ERROR";
      String action = intent.getAction();

      if (ACTION_PLAYLIST_LOADED.equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's playlist
        // with the previous one.
        final boolean SERVICE_HAS_NO_OTHER_PLAYLIST =
            (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();
        final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();
        final Playlist PLAYLIST =
            Audio476314_PlaylistManager.getLoadedPlaylist();

        if (PLAYLIST != null) {
          playlist = PLAYLIST;
          // The stored modes override the ones saved with the list, so the user's current choice
          // wins.
          playlist.repeatMode = REPEAT_MODE;
          playlist.shuffleMode = SHUFFLE_MODE;
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();
          // The loaded list is saved again right away, with its modes and index as now set.
          savePlaylist();

          if (SERVICE_HAS_NO_OTHER_PLAYLIST) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }

          refreshPlayerUi();

          if ((audioService != null) && isPlayingCurrentPlaylist() &&
              (audioService.getState() == AudioService.State.Paused)) {
            startBlinking();
          }
        }
      } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
        expandPlaylist();
      } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
        // Same handover as LOADED, but without saving, since the expand intent asked the manager
        // to save, and without refreshing the player controls.
        final boolean SERVICE_HAS_NO_OTHER_PLAYLIST =
            (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();
        final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();
        final Playlist PLAYLIST =
            Audio476314_PlaylistManager.getLoadedPlaylist();

        if (PLAYLIST != null) {
          playlist = PLAYLIST;
          playlist.repeatMode = REPEAT_MODE;
          playlist.shuffleMode = SHUFFLE_MODE;
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (SERVICE_HAS_NO_OTHER_PLAYLIST) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
        }

        stopRefreshAnimation();
      } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
      } else if (ACTION_ERROR.equals(action)) {
        final String STATUS =
            intent.getStringExtra(
            "com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS");

        if (STATUS != null) {
          // valueOf throws for a STATUS that names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(STATUS);

          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored while the service plays a different playlist, so its updates
      // never overwrite this screen.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED".equals(action)) {
        final String STATE = intent.getStringExtra(
            "com.dalveto.ringtonesmlhero.extra.STATE");

        // STATE must name an AudioService.State constant; valueOf throws for null or unknown text.
        AudioService.State serviceState =
            AudioService.State.valueOf(STATE);

        switch (serviceState) {
          case Preparing:

            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            // A stop clears the title unless it already shows no_track.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        RecyclerView.Adapter listViewAdapter = recyclerView.getAdapter();

        if (null != listViewAdapter) {
          listViewAdapter.notifyDataSetChanged();
        }
      } else if ("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int POSITION = intent.getIntExtra(
              "com.dalveto.ringtonesmlhero.extra.SEEK_POSITION", 0);

          seekBar.setProgress(POSITION);
          setTimeCurrent(TimeFormatter.format(POSITION));
        }
      } else if ("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra(
            "com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. Text that arrives while the service is stopped and a title is
        // shown blanks the title, matching the Stopped branch.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) &&
            (audioService.getState() == AudioService.State.Stopped) &&
            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }

        setTrackTitle(text);
      } else if ("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dalveto.ringtonesmlhero.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra(
            "com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    Audio476314 activity;

    /**
     * Reconciles each tracked item's downloaded flag with the cache setting and the file on disk.
     * With the service present it also marks play states and queues pending downloads. Example: a
     * tracked item flagged downloaded while caching is disabled is set to not downloaded.
     */
    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = activity.playlist;
      boolean changesMade = false;

      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        final boolean ALLOW_KEEP_CACHED_FILES = CacheSettings.isCacheEnabled();
        final boolean ALLOW_KEEP_ALL_FILES = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          final boolean IS_PLAYING_CURRENT_PLAYLIST =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          final AudioItem THIS_AUDIO_ITEM = IS_PLAYING_CURRENT_PLAYLIST ?
              activity.audioService.getCurrentItem() :
              AudioItem.empty();
          final int COUNT = activity.playlist.size();

          for (int i = 0; (i < COUNT) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item == null) {
              continue;
            }

            final String fileId = item.uri;
            final boolean THIS_IS_AUDIO_ITEM =
                item.isSameAs(THIS_AUDIO_ITEM);

            if (activity.audioCacheService.isTracked(fileId)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileId);

              if (cacheItem.downloaded) {
                // A downloaded flag survives only when caching is allowed and the cached file
                // exists.
                if (!(ALLOW_KEEP_CACHED_FILES &&
                    activity.isCachedFileAvailable(cacheItem.fileName))) {
                  activity.audioCacheService.setItemDownloaded(fileId, false);
                  changesMade = true;
                }
              } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                if (ALLOW_KEEP_CACHED_FILES &&
                    activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setItemDownloaded(fileId, true);
                } else {
                  activity.audioCacheService.setItemState(fileId,
                      CacheItem.CacheItemStatus.NONE);
                }

                changesMade = true;
              }

              final CacheItem.CacheItemStatus STATUS = cacheItem.status;

              // Queued items start downloading only when automatic download is allowed and the
              // track is cacheable and not a live stream.
              if (ALLOW_KEEP_ALL_FILES && (STATUS == CacheItem.CacheItemStatus.QUEUED)) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if (((STATUS == CacheItem.CacheItemStatus.PLAYING) || (STATUS == CacheItem.CacheItemStatus.STREAMING)) &&
                  (!IS_PLAYING_CURRENT_PLAYLIST || !THIS_IS_AUDIO_ITEM)) {
                activity.audioCacheService.setItemState(fileId,
                    CacheItem.CacheItemStatus.STOPPED);

                changesMade = true;
              }
            }

            // The playing item gets STREAMING or PLAYING while it plays and PAUSED while paused;
            // in any other state it is left as it is.
            if (IS_PLAYING_CURRENT_PLAYLIST && THIS_IS_AUDIO_ITEM) {
              CacheItem.CacheItemStatus playStatus;

              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playStatus = CacheItem.CacheItemStatus.STREAMING;
                } else {
                  playStatus = CacheItem.CacheItemStatus.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }

                playStatus = CacheItem.CacheItemStatus.PAUSED;
              }

              activity.audioCacheService.setItemState(fileId, playStatus);
              changesMade = true;
            }
          }
        } else {
          final int COUNT = activity.playlist.size();

          for (int i = 0; (i < COUNT) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item == null) {
              continue;
            }

            final String FILE_ID = item.uri;

            if (activity.audioCacheService.isTracked(FILE_ID)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(FILE_ID);

              // Without the service only the downloaded flags are reconciled, by the same rules as
              // above.
              if (cacheItem.downloaded) {
                if (ALLOW_KEEP_CACHED_FILES &&
                    activity.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }

                activity.audioCacheService.setItemDownloaded(FILE_ID, false);
              } else {
                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                  continue;
                }

                if (ALLOW_KEEP_CACHED_FILES &&
                    activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setItemDownloaded(FILE_ID, true);
                } else {
                  activity.audioCacheService.setItemState(FILE_ID,
                      CacheItem.CacheItemStatus.NONE);
                }
              }

              changesMade = true;
            }
          }
        }
      }

      return new Boolean(changesMade);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changesMade = (Boolean)result;

      // A cancelled run, such as one cancelled in onStop, never redraws the list.
      if (isCancelled()) {
        return;
      }

      if (changesMade && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
