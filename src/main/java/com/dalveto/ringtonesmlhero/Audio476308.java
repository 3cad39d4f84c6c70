/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and lets the
 * user make a track the ringtone, notification or alarm sound. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio476308_PlaylistManager, whose results
 * arrive as local broadcasts in PlaylistManagerReceiver; AudioServiceReceiver copies player state
 * into the controls. The playlist field is shared by the list adapter, the service and the
 * receivers, and syncServicePlaylist and isPlayingCurrentPlaylist keep the service's list and this
 * one matched. onStart binds the service and registers the receivers, and onStop undoes both, so
 * service callbacks and broadcasts reach the UI only between those calls. Setting a sound passes
 * through the write-settings screen and then the storage permission, with the pending sound type
 * and track held in fields across each dialog and callback.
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the player buttons, its own item-click listener for
 * list rows and its own context-menu builder for rows, so every user action on the screen lands in
 * a method of this class.
 */
public class Audio476308 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnCreateItemContextMenuListener
{
    /**
     * Set to true when the system asks for a non-configuration instance during recreation, and set
     * back to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Both are created in onCreate; refreshList scrolls layoutManager to the saved list position
     * and savePlaybackState reads the first fully visible row from it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the toolbar refresh item only while needRefreshAction is true; onCreateOptionsMenu
     * sets it to null and removes the item otherwise, and the refresh animation methods check it
     * for null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimationPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager must load or expand. It
     * selects the loading path in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it to start track 0 once, and only when the service is idle for
     * this playlist.
     */
    private boolean autoPlayPending;
    /**
     * Stays -1 until onCreate asks StringResolver for a default index. Both share paths use it to
     * obtain text when a track yields nothing to describe.
     */
    int fallbackNameIndex = -1;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, so no
     * receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;

    /**
     * Together with pendingPermissionTrack this records which sound type and which track are
     * waiting for a permission. -1 means nothing is pending. The type value also serves as the
     * runtime-permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;


    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers reset
     * it, and it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * These fields hold the text of the track info dialog. They are filled before showDialog, read
     * by onPrepareDialog and written to and read back from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description in the track info dialog, captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog; it is reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Created when the activity object is built, so it posts to the thread that constructs
     * activities, the main thread; showTrackInfo and the asset error path post dialog work through
     * it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds the URI of the last live stream whose status fetch returned null. isNewStatus compares
     * against it so that stream is not fetched again, and it is kept across recreation.
     */
    volatile String lastStatusHtml;
    /**
     * The metadata task in flight, if any. Cancelling the progress dialog and onDestroy cancel it
     * and set it to null.
     */
    MetadataLoadTask currentTask;
    /**
     * The item whose info is being fetched. onPrepareDialog for DIALOG_GET_INFO starts its fetch,
     * and when it is non-null at save time it is stored so the fetch restarts after recreation.
     */
    AudioItem pendingItem;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceStarted turns true as soon as bindService is called, serviceBound only once the
     * connection arrives. onStop unbinds whenever serviceStarted is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheBinding;
    private boolean cacheBound;

    /**
     * These view references are looked up lazily with findViewById and cached; onStop sets
     * titleView and seekBar to null so they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list this screen shows. It is replaced when the manager reports a loaded or expanded
     * playlist, and it may be the very object the service holds after onServiceConnected adopts
     * the service's copy.
     */
    private Playlist playlist;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Non-null once the player connection arrives; onDestroy sets it to null. Most player actions
     * check it first and do nothing without it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. The context-menu cache actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The starting text of the track title
     */
    private String statusText;

    /**
     * The currently displayed track info view.
     */
    private View trackInfoView;

    /**
     * The last system-supplied rotation
     */
    private int lastRotation = -1;

    /**
     * The track index in the list to automatically start playing
     */
    private int autoPlayTrack = -1;

    /**
     * A single toast is kept and its text replaced, so a burst of mode changes updates one message
     * instead of queuing several.
     */
    private Toast statusToast = null;

    /**
     * The color of the toolbar
     */
    private int toolbarColor;

    /**
     * Default icon color until applyThemeColors replaces it with a color derived from the toolbar
     * theme or passed in from the toolbar swatch.
     */
    private int activeIconColor = 0xdfffffff;

    /**
     * applyThemeColors first copies the active color here and then derives a dimmer value when a
     * toolbar theme exists; the shuffle and repeat indicators use it for their off state.
     */
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Each flag gates one context-menu entry in onCreateItemContextMenu and its handling in
     * onContextItemSelected; showShareAction instead decides whether the toolbar share item is
     * shown as an action or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Runs once WRITE_SETTINGS is available. It records the request, then without storage
     * permission either shows a rationale dialog or asks the system directly, using musicType as
     * the request code so onRequestPermissionsResult picks the sound type; with permission it
     * calls setAsRingtone right away. For example, type 2 and track 5 with permission granted call
     * setAsRingtone(5, TYPE_NOTIFICATION) and then clear the pending pair.
     */
    private void requestSaveTrack(int musicType, int selectedTrack) {
        pendingPermissionType = musicType;
        pendingPermissionTrack = selectedTrack;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Both dialog buttons share one listener (see showConfirmDialog), so the switch on
                // which tells them apart. Any answer other than OK, and a cancel, clears the
                // pending pair so a later permission result cannot act on a stale track.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, which equals
                                        // musicType here, so the result callback can select the
                                        // matching case.
                                        ActivityCompat.requestPermissions(Audio476308.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        musicType);
            }
        } else {
            // Permission already given, set the sound.
            switch(musicType) {
                // A musicType outside the three cases matches nothing, so no sound is set, but the
                // pending pair below is still cleared.
                case MUSIC_TYPE_RINGTONE:
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MUSIC_TYPE_NOTIFICATION:
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MUSIC_TYPE_ALARM:
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age
     * in milliseconds as an extra. Callers pass 0 or 1440 * 60 * 1000 = 86,400,000, one day.
     * PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts, and NOT_LOADED
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.LOAD",
                null,
                this,
                Audio476308_PlaylistManager.class);

        loadIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
                "Audio476308_playlist.json");
        loadIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * On connection it takes the service from the binder, redraws the player, restarts the pause
     * blink if this playlist is paused, reconciles the two playlists, runs any pending autoplay
     * and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track on this playlist resumes blinking its time, matching what the Paused
            // broadcast does.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                if (ticker != null) {
                    ticker.start();
                }
            }
            // If the service has no tracks it receives this playlist. If it already holds the same
            // playlist, the activity adopts the service's object so both share one current index
            // and player state, and the adapter is pointed at it. A different playlist in the
            // service is left untouched.
            if ((playlist != null) && (audioService != null)) {
                final Playlist sp = audioService.getPlaylist();
                if ((sp == null) || (sp.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                // An explicit AutoPlayTrack from the launching intent wins over playing from the
                // start. Both are cleared here, so autoplay fires at most once. This runs only
                // when both playlist and service exist; otherwise refreshList performs it later.
                // As in refreshList, autoplay never interrupts playback: it starts only when the
                // service is stopped, or paused on a different playlist.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, so they
            // reflect the user's last choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Posts to the UI handler, which removes the progress dialog and fills the track info fields
     * from a live-stream status. A status that is neither null nor the ChoiceResult.empty()
     * instance (compared by reference) adds its song title under the item title and builds the
     * listener and bitrate lines; otherwise only the item title and description are shown. For
     * example, title "A" with song "B" becomes "A", two line separators, then "B".
     */
    void showTrackInfo(final AudioItem item, final ChoiceResult status) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String shoutcastInfo;
                    if ((status != null) && (status != ChoiceResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastInfo = getString(status.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline)+newline+
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)+newline+
                                getString(R.string.metadata_peak_listeners, status.peakListeners)+newline+
                                getString(R.string.metadata_max_listeners, status.maxListeners)+newline+
                                getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running task and pending item, so onSaveInstanceState no longer stores a fetch
     * to resume.
     */
    void dismissLoadingTrackInfoDialog() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Resets the stored scroll so the next prepare of the info dialog starts at the top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and tints
     * it active. The default branch covers any other constant with the inactive look and returns
     * early because it already applied the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted inactive, the two repeat modes active. The default branch handles any other constant
     * with the plain inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons both report to confirmListener, which receives
     * BUTTON_POSITIVE or BUTTON_NEGATIVE in which; dismissing with back or an outside touch calls
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. playing is forced to false unless the service is
     * playing this activity's playlist, so playback of another list still shows the play button
     * here.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service or with a null or empty name; otherwise it checks that
     * the file at the service's cache path for that name exists on disk. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when the URI differs from the last one whose status fetch failed; a null URI gives
     * false. For example, with lastStatusHtml equal to u, asking again for u gives false and the
     * dialog opens with an empty status instead of fetching.
     */
    private boolean isNewStatus(String uri) {
        if (uri != null) {
            return !uri.equals(lastStatusHtml);
        }
        return false;
    }

    /**
     * Records the request and asks the user first; on OK it opens the system screen that grants
     * this package permission to modify system settings. The result returns to onActivityResult
     * under REQUEST_WRITE_SETTINGS, which continues with requestSaveTrack if the permission is now
     * held.
     */
    private void requestWriteSettingsPermission(int musicType, int selectedTrack) {
        pendingPermissionType = musicType;
        pendingPermissionTrack = selectedTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                writeSettingsIntent.setData(Uri.parse("package:com.dalveto.ringtonesmlhero"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Moves the current position of a newly loaded playlist to the track the service is playing
     * and hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service holds no playlist, the
        // new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list matches the one this activity currently holds, the index
                // search is skipped and only the player state is copied before handing over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps its own list, and the method
                    // returns without changing it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the currently playing track has changed position, update the current track position in the playlist
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when the service's list has no current index or that
                    // index no longer points at the item the service reports as playing; the item
                    // is then looked up in the new list first by item and then by URI.
                    if ((currentTrackIndex == -1)
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not found in the new list, such as -1, leaves the new list's own
                    // current index unchanged. For example, a track at index 3 before a reload
                    // that now sits at index 5 moves the current index to 5.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and reused for
     * later messages.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(text);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * The view is found on first use and cached; a layout without it is ignored.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * An activeColor of -1 means derive the active color from the toolbar theme's primary color as
     * its contrasting color; any other value is used as given. Since -1 is also the int of opaque
     * white, that color is treated as derive. Without a toolbar theme and with -1, the previous
     * active color stays.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(this, theme);
                activeIconColor = ThemeUtils.getContrastingColor(activeColor);
            }
        } else {
            activeIconColor = activeColor;
        }
        // The inactive color starts equal to the active one and is replaced only when a toolbar
        // theme exists, from its primary color and the active color.
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themePrimaryColor = ThemeUtils.getPrimaryColor(this, theme);
            inactiveIconColor = ThemeUtils.getInactiveColor(themePrimaryColor, activeIconColor);
        }
        // Play, pause, previous, next and the time and title text get the active color; the two
        // mode indicators start with the inactive color until their update methods retint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and, for the ringtone type, that the device
     * has a phone; each failed check shows a toast and stops. Passing all of them hands the item,
     * the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Playlist sp = playlist;
            if (sp != null) {
                AudioItem mi = null;
                if (sp.isValidIndex(position)) {
                    mi = sp.getItem(position);
                }
                if (mi != null) {
                    if (mi.type.isLiveStream()) {
                        // getTypeName throws IllegalArgumentException for any type other than the
                        // three RingtoneManager types used here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still allowed on devices without telephony.
                    if (!hasCellularPhone()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM", mi);
                    setRingtoneIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER", sp.folder);
                    setRingtoneIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Found on first use and cached; stopBlinking and the ticker work on this same cached view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback started from another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.STATE");
                intent.getIntExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of an AudioService.State constant, as valueOf
                // requires.
                switch (AudioService.State.valueOf(state)) {
                    // Stopped resets progress and time, shows the play button and ends the blink.
                    // The title is cleared unless it already shows the no-track text, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button while
                    // progress starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing redraws the whole player, which also reschedules the progress
                    // updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the time blinks. stopBlinking stops it again on the
                        // other states.
                        if (ticker != null) {
                            ticker.start();
                        }
                        break;
                }
                // The list is redrawn after every state change so rows bound from the shared
                // playlist reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlayerUi or the Stopped branch has
                // looked up the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalveto.ringtonesmlhero.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // Empty text shows the no-track label; a stopped service whose title is not that
                // label shows a blank title; otherwise the text itself. For example, text "Song"
                // while playing sets "Song", while stopped with title "Song" sets "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                } else {
                    trackTitle = nowPlayingText;
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalveto.ringtonesmlhero.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's current one and reapply the
     * stored repeat and shuffle modes; NOT_LOADED starts an expansion from resources; ERROR stops
     * the refresh animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: the service is updated only when it had no list or was
                // holding this screen's previous list.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist incomingList = Audio476308_PlaylistManager.getCurrentPlaylist();
                if (incomingList != null) {
                    playlist = incomingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Moves the new list's current index to the track the service is playing
                    // before the adapter and service see it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager; the expanded branch below
                    // skips this because the expand request already asked the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        if (ticker != null) {
                            ticker.start();
                        }
                    }
                }
            } else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist incomingList = Audio476308_PlaylistManager.getCurrentPlaylist();
                if (incomingList != null) {
                    playlist = incomingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                // The refresh animation stops after an expansion result even when the manager
                // returned no playlist.
                stopRefreshAnimation();
            } else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    boolean finished = false;
                    // The STATUS extra must hold the name of a PlaylistStatus constant for
                    // valueOf. Loading and saving errors leave the animation running.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            finished = true;
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                    if (finished) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * other methods compare it with the no-track label.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist description through PlaylistExpander with the resource path,
     * automatic expansion, the stored modes and the class name as id, and stores it as the
     * manager's current playlist before sending the request. The request carries the resource ids
     * of the file, title, description and type arrays plus the save file name, and starts the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio476308_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.resourcePath = "Audio476308/playlist_906711_714185_476308";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio476308_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio476308_track_files);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio476308_track_titles);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476308_track_descriptions);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio476308_track_types);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
                "Audio476308_playlist.json");

        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved list position. Autoplay runs here only when both a playlist and a service
     * exist; otherwise onServiceConnected performs it once the connection arrives.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476308));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in this activity's own preferences from getPreferences. The repeat and
        // shuffle modes live in the named file from getPlayerPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // An explicit AutoPlayTrack index takes priority over the pending start at track 0, and it
        // is cleared whether or not it played.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending the method returns early, leaving autoPlayPending as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index on this playlist, then looks the item up through the adapter; with an
     * item and a service, it hands the playlist to the service, disables resume and sends the play
     * action with TRACK_INDEX. Without an item or a service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate before any path can call this method.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing titleView makes the next refreshPlayerUi replace the title with the
            // service's now-playing text, since that check treats a missing view as stale.
            titleView = null;
            // When the connection has not arrived, a bind with the play intent follows, and
            // onServiceConnected later redraws the player.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preference file, separate from the activity's
     * own getPreferences store.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dalveto.ringtonesmlhero.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored value always wins when the preferences object exists, with OFF as the default; the
     * stored string must be a RepeatMode constant name for valueOf. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null){
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and this playlist, redraws the indicator, commits it
     * synchronously to the player preferences and shows the toast when the text is non-empty.
     */
    void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased to "audio" plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * SHUFFLE reshuffles this playlist; SEQUENTIAL only changes the mode and does not restore an
     * order here. The service's list is reshuffled only when there is no local list or
     * hasSameOrder reports the orders differ, so a list shared by both, as after
     * onServiceConnected, is not shuffled a second time when they already agree.
     */
    void setShuffleMode(Playlist.ShuffleMode sm, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = sm;
            if ((sm == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator and the list are redrawn before the mode is committed to preferences.
        updateShuffleIndicator(sm);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", sm.name());
                prefsEditor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the player state name and current index of the playlist when one exists. refreshList scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentPosition);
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
     * True only when both a service and a playlist exist and the service's playlist counts as the
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null) && (playlist != null);
        if (result) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted WRITE_SETTINGS, checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE counts as having no phone; a missing TelephonyManager
     * counts as having one.
     */
    private boolean hasCellularPhone() {
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * refreshAnimationPending records a request made while the refresh menu item does not exist
     * yet. onCreateOptionsMenu calls this again once the item is found, and onSaveInstanceState
     * keeps the request across recreation.
     */
    private void startRefreshAnimation() {
        refreshAnimationPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
        }
    }

    /**
     * Clears the pending request even when no refresh item exists, so a later menu creation does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimationPending = false;
    }

    /**
     * Looks up the seek bar afresh each time. When the service plays this playlist it enables the
     * bar, loads the duration, position and title and installs a seek listener; otherwise it
     * disables the bar, resets both times to 0:00, shows the no-track title, ends the blink and
     * redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no title was set, or
                    // it shows the no-track label, so an error message already in the title stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString = "0:00";
                    String totalTimeString = "0:00";
                    int time = audioService.getCurrentPosition();
                    // A position of -1 from the service shows 0:00 and zero progress; the total
                    // time follows the same rule.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeString);

                    time = audioService.getDuration();
                    if (time != -1) {
                        totalTimeString = TimeFormatter.format(time);
                    }

                    setTotalTime(totalTimeString);

                    // While playing, progressUpdater is posted to run after 1000 ms and keeps
                    // posting itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist;
                // programmatic progress updates from the updater and broadcasts are ignored by the
                // fromUser check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes this playlist the manager's current one before sending the SAVE request with the file
     * name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.action.SAVE",
                null, this, Audio476308_PlaylistManager.class);
        saveIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
                "Audio476308_playlist.json");
        Audio476308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Acts only when the time view has been looked up, and forces it visible since the blink may
     * have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if ((ticker != null) && (currentTimeView != null)) {
            ticker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int stringId = 0;
        String result;

        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }
        result = getString(stringId);
        return result;
    }

    /**
     * Phase of the pause blink; each tick shows or hides the time according to this flag and then
     * flips it, so starting from false the first tick hides the time and the second shows it.
     */
    private boolean tickerVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer ticker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the time view has been looked up.
            if (currentTimeView != null) {
                if (tickerVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                tickerVisible = !tickerVisible;
            }
        }
    });

    /**
     * On connection it takes the cache service from the binder, sets its current file to
     * "audio_cache.dat" and passes this screen's own cache file name to requestMergeAndDelete.
     * Disconnection clears the bound flag and cacheBinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio476308_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Updates progress and time, then reposts itself after 1000 ms while the service is playing.
     * The chain ends once playback stops, the service is gone, or onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" with missing parts and their commas left out, appends
     * the URI for remote items, uses the bare URI when there is no title, and wraps the result in
     * the listening_to format. For example, title "Song", artist "A", year "1999" and no album
     * give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                result = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += trackAlbum;
                        if (hasArtist) {
                            result += ", " + trackArtist;
                        }
                        if (hasYear) {
                            result += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        result += trackArtist;
                        if (hasYear) {
                            result += ", " +trackYear;
                        }
                    } else if (hasYear) {
                        result += trackYear;
                    }
                    result += ")";
                }
                // A remote item also gets its URI after a space, so the shared text carries a link
                // to the stream.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String mediaUri = item.uri;
                if ((mediaUri != null) && (mediaUri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and the player state, returning whether any record changed; onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio476308 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // so no item in this list counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++){
                        // Cancellation is checked before each item, so the cancel in onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean itemUpdated = false;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUri);
                                // An item flagged as downloaded loses the flag when caching is
                                // disabled or its file is gone.
                                if (cacheItem.downloaded) {
                                    boolean valid = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean cached = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemUpdated = true;
                                }
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams start downloading.
                                if (autoDownloadEnabled && (cacheItemStatus == CacheItem.CacheItemStatus.QUEUED)) {
                                    boolean downloadable = item.isCacheable() && !item.type.isLiveStream();
                                    if (downloadable) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the current one of the playing list is marked STOPPED.
                                    if ((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING) ||
                                            (cacheItemStatus == CacheItem.CacheItemStatus.STREAMING)) {
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheItemStatus.STOPPED);
                                            itemUpdated = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheItemStatus newStatus = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                if (newStatus != null) {
                                    activity.audioCacheService.setItemState(mediaUri, newStatus);
                                    itemUpdated = true;
                                }
                            }
                            if (itemUpdated) {
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the downloaded-file
                    // checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++){
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean itemUpdated = false;
                            if (activity.audioCacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    boolean valid = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean cached = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemUpdated = true;
                                }

                                if (itemUpdated) {
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter is notified from the UI
            // thread.
            boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Class names read from a string array resource and returned to the superclass.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved fields, reads the
     * launch intent's autoplay extras, and chooses how the playlist is obtained: loaded through
     * the manager when expandable, built directly from resources otherwise, or left to the
     * manager's broadcast when it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476308_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub. onToolbarSwatchReady looks the controls up by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View instantiatedView = stub.inflate();
            if (instantiatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons all report to onClick, which tells them
        // apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameIndex == -1) {
            fallbackNameIndex = StringResolver.getDefaultIndex(this);
        }

        // True when a track info fetch was in flight at save time; together with showingTrackInfo
        // it makes the load pass 0 instead of one day.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key matches one written in onSaveInstanceState.
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is armed only on a first launch that is not from a notification; a
        // recreation or a notification launch leaves it off.
        autoPlayPending = (savedInstanceState == null) && !launchedFromNotification;

        // When the manager is neither loading nor expanding, the expandable case asks it to load
        // the saved file, and the fixed case builds the playlist at once from the four resource
        // arrays and shows it.
        if (!Audio476308_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio476308_track_types,
                    R.array.Audio476308_track_files);

            if (playlistExpandable){
                needRefreshAction = true;
                boolean ignoreMaxAge = showingTrackInfo || getTrackInfo;
                // The age limit is 0 when track info was showing or being fetched, otherwise 1440
                // * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(ignoreMaxAge ? 0 : 1440 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.resourcePath = "Audio476308/playlist_906711_714185_476308";
                builder = builder.withResources(this, R.array.Audio476308_track_files,
                        R.array.Audio476308_track_titles,
                        R.array.Audio476308_track_descriptions,
                        R.array.Audio476308_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // While the manager is busy its result arrives by broadcast once onStart registers the
            // receiver. On a fresh start the expandable flags are computed here; on recreation
            // they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio476308_track_types,
                        R.array.Audio476308_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio476308_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive icon colors from the toolbar theme;
        // onToolbarSwatchReady may apply other colors later.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates its content into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll from; its OK and cancel both clear showingTrackInfo.
     * DIALOG_GET_INFO is an indeterminate progress dialog whose cancel stops the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        })
                        .create();

            case DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task in flight leaves the dialog and pending item
                        // alone.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog it fills the title and shows each of the artist, album, year, status and
     * description sections only when its text is non-empty. For the progress dialog it starts the
     * fetch for pendingItem: a status fetch for live streams, an asset metadata task for bundled
     * files, or a remote info task for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section hides its heading, divider and text together when its value is null
                // or empty, so no empty heading remains.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched only when its URI is not the last one whose fetch
                // failed; otherwise the dialog opens at once with an empty status, showing the
                // title and description only.
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask statusTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ChoiceResult status) {
                                // A null status records this URI, so reopening info for the same
                                // stream skips the fetch until another stream fails.
                                if (status == null) {
                                    lastStatusHtml = item.uri;
                                }
                                showTrackInfo(item, status);
                            }
                        });
                        currentTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ChoiceResult.empty());
                    return;
                }
                pendingItem = item;
                // The metadata title replaces the item title only when non-empty, and album,
                // artist and year come from the metadata. For example, an empty metadata title
                // with item title "Song" shows "Song".
                MetadataLoadTask.Listener metadataListener = new MetadataLoadTask.Listener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_INFO);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The list may still be loading when a restart shows this dialog again.
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path joins a non-empty folder and the file name, so folder "f"
                        // and file "t.mp3" open "f/t.mp3"; with no folder the file name is used
                        // alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteStreamInfoTask urlTask = new RemoteStreamInfoTask(metadataListener);
                currentTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, as after a restore without a fetch, the progress dialog is
            // removed on the next UI turn.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_INFO);
                    }
                });
            }
        }
    }

    /**
     * Play sends the play action for the playlist's current index, or 0 without a playlist; pause
     * and stop forward to the service. Previous and next go to the service only while it plays
     * this list, and otherwise just move this list's current index and redraw it. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until the service connection has arrived.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Without this list playing, moving the local index selects the track a later play
                // starts from.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves to the next repeat mode in the cycle and shows a toast naming
                // it.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether a parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the info dialog fields, the pending fetch, the failed status URI, the menu flags and
     * the title under the keys onCreate reads back; the description scroll is captured from the
     * live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for recreation before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, so
     * refreshList can restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels any metadata task and drops the service reference before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds to the player service with the START action unless a bind was already made;
     * BIND_AUTO_CREATE creates the service if needed. Then it registers the three receivers with
     * the local broadcast manager, which delivers only broadcasts sent inside this process, and
     * redraws the player.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalveto.ringtonesmlhero.Audio476308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, releases the service bind, unregisters the receivers, drops cached views and
     * stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio476308_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind whose connection has not arrived yet is released too.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // With seekBar null, the progress updater stops reposting itself until refreshPlayerUi
        // looks the bar up again in onStart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * For an expandable playlist, ads are reloaded; an EXPANDED status repeats the expansion and a
     * SAVED status reloads the file with a one-day age limit; other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reloadAds();
            PlaylistStatus playlistStatus = Audio476308_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1440 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 leaves the controls' color as it is; the icon color goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The resultCode is not consulted; the permission itself is checked again, and the save
     * continues only when both a type and a track are still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestSaveTrack(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Permission denied.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the MUSIC_TYPE value passed in requestSaveTrack, so each case sets the
     * matching sound type for the pending track when the first result is granted. The pending pair
     * is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MUSIC_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted, save ringtone
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MUSIC_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted, save notification sound
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MUSIC_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted, save alarm sound
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The share item is shown as an always-visible action with the share icon, or removed when
     * showShareAction is false. The refresh item is kept only when needRefreshAction is set, and
     * an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes so the menu shows
     * the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int compareId = (mode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(compareId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int compareId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        compareId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        compareId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        compareId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(compareId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Repeat options need a playlist; share builds text and starts a send chooser; refresh saves
     * the list position and expands again. The shuffle options leave result false, so the
     * superclass also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if ((itemId == R.id.repeat_mode_off) || (itemId == R.id.repeat_mode_single) || (itemId == R.id.repeat_mode_all)) {
            if (playlist != null) {
                Playlist.RepeatMode newRepeat;
                if (itemId == R.id.repeat_mode_off) {
                    newRepeat = Playlist.RepeatMode.OFF;
                } else if (itemId == R.id.repeat_mode_single) {
                    newRepeat = Playlist.RepeatMode.ONE_TRACK;
                } else {
                    newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                }
                setRepeatMode(newRepeat, null);
                result = true;
            }
        } else if (itemId == R.id.share) {
            // While a track is loaded the text is the service's now-playing text wrapped in
            // listening_to, followed by the URI for remote tracks; otherwise the playlist's
            // current item is described; with neither, the StringResolver fallback is used.
            String trackTitle = "";
            if ((audioService != null) && audioService.isTrackLoaded()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if ((currentTrack != null) && currentTrack.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentTrack.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                trackTitle = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing to describe, the text StringResolver gives for fallbackNameIndex is used.
            if (trackTitle.length() == 0) {
                String text = StringResolver.resolve(this, fallbackNameIndex);
                trackTitle = getString(R.string.listening_to, text);
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(sharingIntent);
            result = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved first so refreshList returns to it when the expanded
            // playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476308_activity_title);
    }

    /**
     * Every entry carries the track position as its item id and its action as its group id. Track
     * info appears only for an existing item, and the ringtone entry only on a device with a
     * phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasCellularPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        // Context menu items carry the track position as their item id and the action as their
        // group id, as added in onCreateItemContextMenu.
        int position = item.getItemId();
        // An item id of -1 carries no track position and goes straight to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            result = true;
            switch (groupId) {
                default:
                    result = super.onContextItemSelected(item);
                    break;

                // pendingItem is set before showDialog, so onPrepareDialog for DIALOG_GET_INFO
                // finds it and starts the fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem mi = playlist.getItem(position);
                        if (mi != null) {
                            mi.type.isLiveStream();
                            pendingItem = mi;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;

                // Each sound type first needs permission to modify system settings and then,
                // inside requestSaveTrack, the storage permission.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveTrack(MUSIC_TYPE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MUSIC_TYPE_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveTrack(MUSIC_TYPE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(MUSIC_TYPE_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveTrack(MUSIC_TYPE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(MUSIC_TYPE_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem mi = playlist.getItem(position);
                            if (mi != null) {
                                shareText = buildNowPlayingText(mi);
                                if (shareText.length() == 0) {
                                    String text = StringResolver.resolve(this, fallbackNameIndex);
                                    shareText = getString(R.string.listening_to, text);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both play-now and add-to-queue start the chosen track immediately through
                // playTrack.
                case MENU_GROUP_PLAY_NOW:
                case MENU_GROUP_ADD_TO_QUEUE:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this list is the one playing and the chosen row is
                // its current track.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Builds a play intent for the track with its playlist id, manager prefix, title
                // and a pending load intent, wraps it in a PendingIntent and asks the cache to
                // download the file and then autoplay. Separate request codes from
                // NotificationIdGenerator keep the two PendingIntents from replacing each other.
                case MENU_GROUP_STREAM_NOW: {
                    if (playlist != null) {
                        AudioItem mi = playlist.getItem(position);
                        if ((mi != null) && mi.isCacheable() && !mi.type.isLiveStream()) {
                            int notificationId = NotificationIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = mi.title;
                            Intent playIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                            if ((currentPlaylist != null)) {
                                playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio476308_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio476308_PlaylistManager.createLoadIntent(this, "Audio476308_playlist.json");
                            PendingIntent loadBeforeCachePendingIntent = PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT", loadBeforeCachePendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(mi.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", mi.uri);
                                    downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Cacheable, non-live items are downloaded through the bound cache service, or by
                // an intent to AudioCacheService with autoplay off when it is not bound.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem mi = playlist.getItem(position);
                        if ((mi != null) && mi.isCacheable() && !mi.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(mi.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", mi.uri);
                                downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem mi = playlist.getItem(position);
                        if (mi != null) {
                            audioCacheService.cancelDownload(mi.uri);
                        }
                    }
                    break;
                }

                // Deletion of the cached copy uses the bound service, or an intent to
                // AudioCacheService when it is not bound.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem mi = playlist.getItem(position);
                        if (mi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(mi.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", mi.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                // For the playing track of this list the player seeks to 0 and its stored progress
                // is zeroed; for other tracks only the stored progress is zeroed, which needs the
                // cache service. The list is redrawn only when something changed, and a service
                // connection is required for both.
                case MENU_GROUP_RESET: {
                    if ((playlist != null) && (audioService != null)) {
                        boolean refreshed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refreshed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshed = true;
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The sound type values double as runtime-permission request codes, so
     * onRequestPermissionsResult switches on them.
     */
    final private static int MUSIC_TYPE_RINGTONE = 1;
    final private static int MUSIC_TYPE_NOTIFICATION = 2;
    final private static int MUSIC_TYPE_ALARM = 3;

    /**
     * Context menu group ids; each names the action an entry performs, while the entry's item id
     * carries the track position.
     */
    final private static int MENU_GROUP_RINGTONE = 1;
    final private static int MENU_GROUP_NOTIFICATION = 2;
    final private static int MENU_GROUP_ALARM = 3;
    final private static int MENU_GROUP_SHARE = 4;
    final private static int MENU_GROUP_TRACK_INFO = 6;
    final private static int MENU_GROUP_STREAM_NOW = 11;
    final private static int MENU_GROUP_DOWNLOAD = 12;
    final private static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final private static int MENU_GROUP_PLAY_NOW = 14;
    final private static int MENU_GROUP_ADD_TO_QUEUE = 15;
    final private static int MENU_GROUP_PAUSE = 16;
    final private static int MENU_GROUP_STOP = 17;
    final private static int MENU_GROUP_RESET = 18;
    final private static int MENU_GROUP_DELETE = 19;

    /**
     * Ids passed to showDialog and removeDialog for the managed track info and progress dialogs.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_GET_INFO = 3;

    /**
     * Request code for the system settings screen, matched in onActivityResult.
     */
    final private static int REQUEST_WRITE_SETTINGS = 50;

}
