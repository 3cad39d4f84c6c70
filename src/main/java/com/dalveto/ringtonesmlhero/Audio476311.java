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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the footer buttons and implements the adapter's row click and
 * row context-menu interfaces; refreshPlaylistView passes this activity three times to the
 * AudioListAdapter constructor for those roles.
 */
public class Audio476311 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.OnItemClickListener,
               AudioListAdapter.OnCreateItemContextMenuListener
{
    private static boolean initialized = true;

    /**
     * Ids for the two managed dialogs of the track info flow: GETTING_TRACK_INFO_DIALOG is a
     * cancellable progress dialog whose preparation starts the metadata task, and
     * GET_TRACK_INFO_DIALOG shows the result that showTrackInfo stored in the track* fields.
     */
    private static final int GET_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes for requestPermissions that double as the action selector, so
     * handleSaveRequest and onRequestPermissionsResult can map each one back to the ringtone type
     * to set. The value -1 in permissionRequestCode means no request is pending.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Ringtone type values sent unchanged to SetRingtoneService in its RINGTONE_TYPE extra;
     * getRingtoneTypeName throws IllegalArgumentException for any other value, so a new type needs
     * a case there as well.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen opened by handleWriteSettingsRequest;
     * onActivityResult matches it to resume the parked save request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // maximum age of the cached playlist file (one day)
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index into StringResolver for the generic share text used when no track text is available;
     * -1 means not yet resolved, and onCreate fills it in once per instance.
     */
    int fallbackNameIndex = -1;

    /**
     * Last swatch color that onToolbarSwatchReady applied to the footer background.
     */
    private int toolbarColor;

    /**
     * Parked permission request: the request code and the row position stay here while a rationale
     * dialog, the system permission prompt or the write-settings screen is open, and every exit
     * path, accepted or declined, resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Local broadcast receivers; each is non-null only between onStart and onStop, and the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Playlist shown in the list; null until it is built in onCreate or delivered by the playlist
     * manager, so most handlers check it first. It may be swapped for the service's own object
     * when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * List view and its layout manager; the layout manager also supplies the first completely
     * visible row that savePlaybackState stores and that refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Bound playback service, set in onServiceConnected and cleared only in onDestroy, so after
     * onStop unbinds, the reference is still non-null and onStart's refreshPlaybackUi can read it
     * before the new connection arrives.
     */
    private AudioService audioService;
    /**
     * Tints for the footer controls and the mode indicators; both keep this initial value until
     * applyThemeColors assigns a color, which does not happen when no color is given and no
     * toolbar theme attribute is found.
     */
    private int controlColor = -1 ^ (1 << 29);
    private int activeColor = -1 ^ (1 << 29);
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is pending and
     * onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the row context menu; each is checked both when the menu is built and
     * again when its item is handled. All start as true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread, so its posts run there; it removes the
     * progress dialog and runs the UI part of showTrackInfo.
     */
    private final Handler handler = new Handler();

    /**
     * Phase of the blink: the next tick shows the time view when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Views cached on first lookup because they live in the optional footer; onStop clears
     * titleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    /**
     * Track whose metadata is being fetched; it is saved as a parcelable so a recreated activity
     * knows a fetch was in progress, and showTrackInfo, a cancel or a failure clears it.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Uri of the live stream whose last lookup returned no result, so a repeated request for the
     * same uri skips the network lookup. It is saved in the instance state under the key
     * LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * Texts shown by the track info dialog, filled by showTrackInfo and saved in the instance
     * state so onPrepareDialog can fill a restored dialog again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True from the moment showTrackInfo fills the fields until the info dialog's OK button or
     * cancel; it gates onPrepareDialog, the scroll save and the cache age chosen in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Current metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataLoadTask trackInfoTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and reused on every prepare,
     * since a managed dialog is created once per id until removeDialog.
     */
    private View trackInfoView;

    /**
     * Saved vertical scroll of the info dialog's scroll view, restored when a description is
     * shown; showTrackInfo and updateTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, and autoPlayOnStart is
     * true on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * and clears them, so playback starts at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;

    /**
     * refreshAnimationPending records an animation requested before the menu item existed;
     * refreshNeeded keeps the refresh item in the options menu; playlistExpandable says the
     * playlist comes through the manager. All three are saved across recreation.
     */
    private boolean refreshAnimationPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item; null until onCreateOptionsMenu runs, or when the menu drops the item
     * because no refresh is needed.
     */
    private MenuItem refreshItem;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the
     * service's and may start the requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder)
        {
            // The binder must be a ServiceBinder; the referenced service can come back null, which
            // the checks below and in refreshPlaybackUi tolerate.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            // Marks the connection live, so playTrack will not bind a second time.
            serviceBound = true;

            // update playback UI
            refreshPlaybackUi();

            // blink the current time while this playlist is paused
            if (audioService != null &&
                isPlaybackActive() &&
                audioService.getState() == AudioService.State.Paused)
            {
                startTitleBlink();
            }

            // Reconciliation needs both sides; when the playlist only arrives later, the manager
            // broadcast does the equivalent work through syncServicePlaylist.
            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service already holding a different non-empty playlist keeps it, and the
                // activity keeps its own; only the idle rule below decides about playback.
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // switch to the service's playlist to preserve any track states
                        playlist = servicePlaylist;
                        // Every time the activity hands a playlist to the service, it also sets
                        // pendingSeekPosition to 0 and calls setResumeEnabled(false). Keep that pair
                        // together in any new hand-off.
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumeEnabled(false);

                        // make sure the adapter is connected to the service's playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        // Until this call the adapter still holds the activity's former playlist
                        // object.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it takes over the
                    // activity's.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // As in refreshPlaylistView, playback starts only when the service is stopped, or
                // paused on a different playlist.
                boolean idle = audioService.isStopped() ||
                               (audioService.isPaused() &&
                                !playlist.isSamePlaylist(audioService.getPlaylist()));

                // activity wants to start playback on this track?
                if (autoPlayTrack >= 0)
                {
                    // start playing the specified track
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared even when the service was busy, so
                    // refreshPlaylistView cannot start playback later for the same request.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    // start playing the first track
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Repaints the shuffle and repeat indicators from the stored modes now that the
            // service is connected.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Cache sync task, cancelled and dropped in onStop, plus the cache service set by
     * cacheConnection; isCachedFile and the download, reset and delete menu actions fall back to
     * service intents or skip their work while it is null.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder)
        {
            // Same binder contract as the player connection: the binder must be a ServiceBinder
            // holding the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;

            // Selects audio_cache.dat as the cache state file before asking for the older
            // per-activity file to be merged and deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // merge and delete old cache state file, if it exists
            audioCacheService.requestMergeAndDelete("Audio476311_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // cacheApi is dropped together with the service it belongs to.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick toggles the current-time view. stopBlinking forces the view back to VISIBLE,
     * because the timer can stop on an invisible phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that come before the time view has been looked up change nothing, not even the
            // phase.
            if (currentTimeView != null)
            {
                // Example: with blinkVisible false the view is hidden and the flag flips to true,
                // so the next tick shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns the lowercase type name followed by _event, that is audio_event; it is called at
     * each analytics point next to getActivityTitleForAnalytics.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Blinks the current-time view, not the title; the timer runs the Runnable above on each tick.
     */
    private void startTitleBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing, not even stopping the timer, while the time view has not been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null &&
            currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the elapsed-time text when playback stops; the total time text keeps its
     * value.
     */
    private void resetPlaybackPosition()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks the view up lazily because it lives in the footer inflated from the ViewStub, which
     * may be missing; without it the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration text.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause when both buttons exist. Example: the service is playing
     * another activity's playlist and isPlaying is true, but isPlaybackActive is false, so the
     * play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying == true &&
                     isPlaybackActive());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; while lastHtml is null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * True when the cache service is bound, the file name is non-empty and the service's cache
     * path for it exists on disk.
     */
    private boolean isCachedFile(String filename)
    {
        return audioCacheService != null &&
               filename != null &&
               filename.length() > 0 &&
               new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Repaints both indicators from getShuffleMode and getRepeatMode, which read the stored
     * preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL sets the shuffle icon with activeColor and SHUFFLE keeps the current icon with
     * controlColor; any other mode gets the icon and activeColor and returns early. The view is
     * looked up on each call, so a missing footer just returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null)
        {
            return;
        }

        switch (shuffleMode)
        {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = activeColor;
            break;

        case SHUFFLE:
            color = controlColor;
            break;

        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; OFF ends
     * up tinted with activeColor and both repeating modes with controlColor through the
     * setColorFilter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null)
        {
            return;
        }

        switch (repeatMode)
        {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = activeColor;
            break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = controlColor;
            break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = controlColor;
            break;

        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator and the rows, stores the mode name under PLAYLIST_MODE and shows the toast when a
     * text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService == null ?
                                        null :
                                        audioService.getPlaylist());

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when it is not already in the local
                // order, so a shared order is not shuffled a second time.
                if ((this.playlist == null ||
                     !servicePlaylist.hasSameOrder(this.playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // the rows show the new order, so a tapped row plays the track it shows
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        // save state so can restore after stopping or restarting the service
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the file before returning, so a later getShuffleMode reads the new
                // name.
                editor.commit();
            }
        }

        // The menu entries pass null and get no toast; the footer indicator passes a message.
        if (toastText != null &&
            toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field write on
     * its playlist; the rest mirrors setShuffleMode with the key REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save state so can restore after stopping or restarting the service
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null &&
            toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Maps a RINGTONE_TYPE_* value to its display name for the error toasts in setTrackAsType.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameId = -1;

        switch (ringtoneType)
        {
        case RINGTONE_TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;

        case RINGTONE_TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;

        case RINGTONE_TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    /**
     * Checks run in this order, and each failure shows a long toast and returns.
     */
    private void setTrackAsType(int trackIndex,
                                int ringtoneType)
    {
        // The literal equals Environment.MEDIA_MOUNTED; any other storage state stops here with
        // the no-external-storage toast.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The index check turns an out-of-range position, such as -1 from a cleared
        // pendingTrackIndex, into the could-not-get-item toast instead of an exception.
        AudioItem item = (playlist.isValidIndex(trackIndex) ?
                              playlist.getItem(trackIndex) :
                              null);

        if (item == null)
        {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on devices whose phone type is none.
        if (!hasPhoneService() &&
            ringtoneType == RINGTONE_TYPE_RINGTONE)
        {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        // The service does the actual work and answers with RINGTONE_SET or ERROR local
        // broadcasts, which SetRingtoneReceiver receives while the activity is started.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

        setRingtoneIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the back key and outside touches, which call neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Parks the request first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. A granted permission sets the
     * track at once, a needed rationale shows the confirm dialog first, and otherwise the system
     * prompt opens directly.
     */
    private void handleSaveRequest(int permissionRequestCode,
                                   int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            // permission already granted, so set the track now
            switch (permissionRequestCode)
            {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // trackIndex is the position that onContextItemSelected passed in.
                setTrackAsType(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setTrackAsType(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                setTrackAsType(trackIndex, RINGTONE_TYPE_ALARM);
                break;

            // An unknown code sets nothing but still clears the parked request below.
            default:
                break;
            }

            // Cleared after the immediate path so a later permission answer cannot reuse this
            // track.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
            return;
        }

        // True when the user has declined before without asking not to be asked again; the dialog
        // explains the request before the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    // Declining drops the parked request, the same as cancelling the dialog.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio476311.this.permissionRequestCode = -1;
                        Audio476311.this.pendingTrackIndex = -1;
                        return;

                    // The field still holds the code stored above, so the prompt's answer reaches
                    // the matching case in onRequestPermissionsResult.
                    case DialogInterface.BUTTON_POSITIVE:
                        // ask the user for permission to write to external storage
                        ActivityCompat.requestPermissions(Audio476311.this,
                                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          Audio476311.this.permissionRequestCode);
                        return;

                    default:
                        Audio476311.this.permissionRequestCode = -1;
                        Audio476311.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio476311.this.permissionRequestCode = -1;
                    Audio476311.this.pendingTrackIndex = -1;
                }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request),
                              confirmListener,
                              cancelListener);
            return;
        }

        // ask the user for permission to write to external storage
        ActivityCompat.requestPermissions(this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permissionRequestCode);
    }

    /**
     * Before Android M there is no user-granted write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings()
    {
        // check if we are allowed to modify the system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Always asks with the confirm dialog first; accepting opens the system write-settings screen
     * for this package, and onActivityResult later continues the parked request through
     * handleSaveRequest once access is granted.
     */
    private void handleWriteSettingsRequest(int permissionRequestCode,
                                            int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio476311.this.permissionRequestCode = -1;
                    Audio476311.this.pendingTrackIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // A package: uri with the application id limits the settings screen to this
                    // app.
                    writeSettingsIntent.setData(Uri.parse("package:com.dalveto.ringtonesmlhero"));

                    // The parked request stays set while the settings screen is open;
                    // onActivityResult clears it when write access is still missing.
                    startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                    return;

                default:
                    Audio476311.this.permissionRequestCode = -1;
                    Audio476311.this.pendingTrackIndex = -1;
                    return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio476311.this.permissionRequestCode = -1;
                Audio476311.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          confirmListener,
                          cancelListener);
    }

    /**
     * statusText is updated even when the title view cannot be found, so refreshPlaybackUi and the
     * receivers can still compare against it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * True when a bound service is playing from this activity's playlist by isSamePlaylist; false
     * with no service or no playlist. The footer buttons, seeking and the service broadcasts are
     * all gated on it.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Rebuilds the footer from the service: with no active playback it resets everything to the
     * placeholder state; otherwise it sets the bar range and position, both times and the title,
     * restarts the progress ticker while playing, attaches the seek listener and sets the play and
     * pause buttons.
     */
    private void refreshPlaybackUi()
    {
        String str;

        // Looked up again on every call because onStop clears the field; without the footer there
        // is nothing to update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null ||
            !isPlaybackActive())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn as well in this inactive state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track only the bar is reset; the times and the title stay as they are.
        if (audioService.isTrackLoaded())
        {
            // update the seek bar
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when it was never set or shows the no_track placeholder,
            // so an error message or newer now-playing text set by a broadcast is kept.
            if (titleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // The range is set before the position so the progress is not clamped to an older
            // maximum.
            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means no position is known, so the bar and the text fall
            // back to 0.
            if (position != -1)
            {
                seekBar.setProgress(position);
                str = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                str = "0:00";
            }
            setCurrentTimeText(str);

            int duration = audioService.getDuration();
            str = (duration == -1 ?
                       "0:00" :
                       TimeFormatter.format(duration));
            setTotalTimeText(str);

            // Each call made while playing posts another tick one second ahead; progressUpdater
            // then reposts itself for as long as the service plays.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // Have the seek bar seek to a specified position when the user moves it
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
            {
                // Only user drags seek; setProgress calls from this class also reach the listener
                // but with fromUser false.
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        // Seeking is limited to this activity's playlist, but the time text
                        // follows the drag whenever a service is bound.
                        if (isPlaybackActive())
                        {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
            }
        });

        // Final button state; updatePlayPauseButtons also requires this activity's playlist to be
        // the active one.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * One-second ticker for the bar and the elapsed time. It stops when the service reference is
     * gone, when seekBar is null after onStop, or when the service is not playing;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // update the seek bar
                    String str;
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        str = "0:00";
                    }
                    setCurrentTimeText(str);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the palette colors for the toolbar; a swatchColor of -1 leaves the footer
     * background unchanged, and applyThemeColors treats a secondary color of -1 as missing.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int secondaryColor)
    {
        if (swatchColor != -1)
        {
            // change the toolbar footer background to the swatch color
            toolbarColor = swatchColor;

            View toolbarFooter = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarFooter != null)
            {
                toolbarFooter.setBackgroundColor(toolbarColor);
            }
        }

        // recolor the player controls with the secondary color
        applyThemeColors(secondaryColor);
    }

    /**
     * Sets controlColor from the given color, or from the contrasting color of the toolbar theme's
     * primary color when it is -1, then derives activeColor from that primary color and
     * controlColor, and tints the footer: buttons and texts with controlColor, the two mode
     * indicators with activeColor.
     */
    private void applyThemeColors(int secondaryColor)
    {
        // without a secondary color, derive the control color from the toolbar theme
        if (secondaryColor == -1)
        {
            int appCompatToolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute and no color given, controlColor keeps its earlier
            // value.
            if (appCompatToolbarTheme != 0)
            {
                secondaryColor = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, appCompatToolbarTheme));
                controlColor = secondaryColor;
            }
        }
        else
        {
            controlColor = secondaryColor;
        }

        // activeColor stays equal to controlColor unless a toolbar theme is found below.
        activeColor = controlColor;

        int appCompatToolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (appCompatToolbarTheme != 0)
        {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, appCompatToolbarTheme), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get activeColor here; updateShuffleIndicator and updateRepeatIndicator
        // later pick activeColor or controlColor per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Builds the share text for a track. Example: title Song, artist A, no album and year 1999
     * give Song (A, 1999); a remote item then gets a space and its uri appended; an item without a
     * title uses its uri alone. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String info = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null &&
                title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album and year is
                // present; the present ones are joined with a comma and a space in that order.
                if (hasArtist ||
                    hasAlbum ||
                    hasYear)
                {
                    info = title + " (";

                    if (hasArtist)
                    {
                        info += artist;

                        if (hasAlbum)
                        {
                            info += ", " + album;
                        }

                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        info += album;

                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }

                    info += ")";
                }
                else
                {
                    info = title;
                }

                if (item.isRemote())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else
            {
                // A title-less item gets its uri only from this branch, whether or not it is
                // remote.
                String location = item.uri;

                if (location != null &&
                    location.length() > 0)
                {
                    info = item.uri;
                }
            }
        }

        // Even a null item, or one with neither title nor uri, still yields the listening_to
        // string around empty info.
        return getString(R.string.listening_to, info);
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, the player state name and
     * current index in this activity's private preferences; refreshPlaylistView reads listIndex
     * back. Nothing is saved while the layout manager is missing.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as in an empty list, stores row 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The player state is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist rather than the
     * intent, so it is set before the service is started; completion arrives as the PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio476311_PlaylistManager.class);

        saveIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
                            "Audio476311_playlist.json");
        Audio476311_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read Audio476311_playlist.json with the given maximum age in
     * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheExpirationMS)
    {
        Intent loadIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio476311_PlaylistManager.class);
        loadIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
                            "Audio476311_playlist.json");
        loadIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            cacheExpirationMS);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a playlist built without resource arrays but with the current modes
     * and this class's id, then passes the resource array ids for files, titles, descriptions and
     * track types. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh animation
     * started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio476311_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.resourcePath = "Audio476311/playlist_906711_714185_476311";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Same id as the playlist built directly in onCreate, so both routes produce a playlist
        // identified by this activity class.
        builder.playlistId = getClass().getName();
        Audio476311_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio476311_track_files);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio476311_track_titles);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio476311_track_descriptions);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio476311_track_types);
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME",
                              "Audio476311_playlist.json");
        expandIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll row and consumes a
     * pending auto-play request when the service is bound; it returns early without a list view.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as its listeners and the row layout of
        // this screen; later calls only swap in the new playlist object.
        if (recyclerView.getAdapter() == null)
        {
            // set up the adapter for the list view
            recyclerView.setAdapter(new AudioListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio476311));
        }
        else
        {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null)
            {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // restore the saved scroll position
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // Row 0 when no position has been saved yet.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // only autoplay once playlist has loaded
        if (playlist != null &&
            audioService != null)
        {
            // activity wants to start playback on this track?
            if (autoPlayTrack >= 0)
            {
                // Compared against the service's playlist before playTrack replaces it.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A paused track of this same playlist stays paused. autoPlayTrack is
                // cleared whether or not playback started.
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // No request pending: leave without touching the flags.
                if (!autoPlayOnStart)
                {
                    return;
                }

                // start playing the first track in the current playlist
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared after either branch so the start-of-activity auto-play fires at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while carrying over the service's current
     * track and player state. When the service's own current index points at its current item,
     * that index is reused as is; otherwise the loaded playlist is searched by item and then by
     * uri. Example: index -1, item found at 6, so the loaded playlist's current index becomes 6.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService == null ||
            loadedPlaylist == null)
        {
            // Without a service or a loaded playlist nothing changes; onServiceConnected handles a
            // service that binds later.
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.isLoggingEnabled();

            // When the service's playlist matches the activity's, the index carry-over is skipped
            // and only the player state is copied.
            if (!servicePlaylist.matches(playlist))
            {
                // A service holding some other playlist keeps it and is not given the loaded one.
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                {
                    return;
                }

                // keep the service's current track selected in the loaded playlist
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 ||
                    !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = loadedPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An item that is not found leaves index at -1, and the loaded playlist keeps its
                // own current index.
                if (loadedPlaylist.isValidIndex(index))
                {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }

            loadedPlaylist.playerState = audioService.getState();
        }

        // A service with no playlist at all receives the loaded one directly.
        audioService.setPlaylist(loadedPlaylist);
        audioService.pendingSeekPosition = 0;
    }

    /**
     * Null or empty messages are ignored; the toast is created once and afterwards only its text
     * changes.
     */
    private void showToast(String message)
    {
        if (message != null &&
            message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the class names listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Fixed answers for the base activity: no custom window color, not a detail screen, toolbar
     * shown, and the activity title and the type Audio for analytics.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476311_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Installs audio_main, which holds the footer stub, the list and the ad container looked up in
     * onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the footer stub is inflated before the buttons are looked up, the list
     * and layout manager exist before any refreshPlaylistView, and the saved state is read before
     * the playlist load picks its cache age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receivers are registered with this manager in onStart and removed in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio476311_activity_title);

        // wire up event handlers
        ViewStub footerStub = (ViewStub) findViewById(R.id.music_controls);

        if (footerStub != null)
        {
            footerStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady finds the footer by R.id.music_controls and casts it to
            // LinearLayout.
            footerStub.setInflatedId(View.NO_ID);

            // Inflating replaces the stub in the hierarchy; the footer buttons and texts looked up
            // below exist only after this.
            View footerView = footerStub.inflate();

            if (footerView == null)
            {
                // can't inflate requested layout, so hide it
                footerStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the footer contains it.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameIndex == -1)
        {
            fallbackNameIndex = StringResolver.getDefaultIndex(this);
        }

        // The local flag is also true when a metadata fetch was running at save time, while the
        // field records only whether the info dialog was open.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            // Restoring lastHtml keeps a failed live-stream lookup from being retried after
            // recreation.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                showingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved text back into the title before the service connects.
                setTrackTitle(statusText);
            }

            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no specific track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // only auto-play on a fresh start that did not come from the notification
        autoPlayOnStart = (savedInstanceState == null &&
                           !fromNotification);

        // While the manager is already loading or expanding, no new request is sent; only the
        // expandable flag may be set and the animation restarted.
        if (!Audio476311_PlaylistManager.isLoadingOrExpanding(this))
        {
            // if the playlist is expandable, still need to check the date of the playlist cache file
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio476311_track_types,
                                                       R.array.Audio476311_track_files);

            // Expandable playlists come through the manager and need the refresh menu item; others
            // are built right here from the resource arrays.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                long cacheExpirationMS;

                // reuse the cached playlist unless the track info dialog is being restored
                if (!this.showingTrackInfo &&
                    !showingTrackInfo)
                {
                    // Passes one day as the maximum age.
                    cacheExpirationMS = PLAYLIST_MAX_AGE_MS;
                }
                else
                {
                    // A maximum age of 0 is passed while a track info dialog or fetch is being
                    // restored.
                    cacheExpirationMS = 0;
                }

                // load the playlist cached on disk
                loadPlaylist(cacheExpirationMS);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.resourcePath = "Audio476311/playlist_906711_714185_476311";
                builder = builder.withResources(this,
                                                R.array.Audio476311_track_files,
                                                R.array.Audio476311_track_titles,
                                                R.array.Audio476311_track_descriptions,
                                                R.array.Audio476311_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // Built synchronously so the list shows at once; the service is not bound yet, so
                // any auto-play waits for onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a restore the expandable and refresh flags come from the saved state instead.
            if (savedInstanceState == null)
            {
                // is this playlist expandable?
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio476311_track_types,
                                                           R.array.Audio476311_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Only an expansion shows the refresh animation; a plain load does not.
            if (Audio476311_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // set up activity so can use hardware volume controls to control the MediaPlayer playback sound levels
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // show banner ad
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, parentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // apply the toolbar theme colors to the player controls
        applyThemeColors(-1);
    }

    /**
     * Empty override, so leaving through the home key triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only calls through; the saved values are read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: the item being fetched, the failed live-stream uri,
     * the info dialog texts and scroll, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        if (gettingTrackInfoItem != null)
        {
            // Saved only while a fetch runs; its presence on restore marks the info flow as
            // active.
            savedInstanceState.putParcelable("GettingTrackInfo",
                                             gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view, so a rotation keeps the place in
        // a long description.
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called during a configuration change after onStop, so the flag stays true until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service once, registers the three receivers and refreshes the footer from whatever
     * service reference is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is pending or live, so repeated starts do not stack connections.
        if (serviceBound == false &&
            serviceBindRequested == false)
        {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            // The player type extra is 0 wherever this class sets it.
            startIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
            // The service arrives later through playerConnection.onServiceConnected.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter audioServiceFilter = new IntentFilter("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService.
            IntentFilter setRingtoneFilter = new IntentFilter("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Answers from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // After a restart audioService may still hold the earlier reference, so the footer can
        // show state before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed: an EXPANDED status
     * expands again and a SAVED status reloads the cache file; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reloadAds();

            PlaylistStatus playlistStatus = Audio476311_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // reload expanded playlist cached on disk
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    /**
     * Saves the scroll row and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
            !Audio476311_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled with interruption; onPostExecute checks isCancelled, so a cancelled run never
        // redraws the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again. A bind whose connection has not
        // arrived yet is released too.
        if (serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces fresh lookups after a restart; refreshPlaybackUi and progressUpdater treat a null
        // seekBar as nothing to update, which also ends the ticker.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any pending animation request.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata task and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the playback service is doing, returning whether any record
     * changed. Its activity field must be set before execute, since doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio476311 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // The settings are read once per run, so a change during the pass applies on the
                // next run.
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Per-track playback states are updated only when the service plays this
                    // playlist.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // With another playlist playing, AudioItem.empty() is compared instead, and
                    // isCurrentTrack is only acted on together with isSamePlaylist.
                    AudioItem playingItem = (isSamePlaylist ?
                                                 activity.audioService.getCurrentItem() :
                                                 AudioItem.empty());

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked before each track, so a cancelled run stops
                        // within one item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(playingItem);

                        // Only tracks the cache service already knows are reconciled here;
                        // untracked ones can still get a playback state below.
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                            // A record marked downloaded is unmarked when auto-caching is off or
                            // its file is gone.
                            if (ci.downloaded)
                            {
                                if (!(autoCacheEnabled &&
                                      activity.isCachedFile(ci.fileName)))
                                {
                                    // offline file is missing, so mark it as not downloaded
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                // Status DOWNLOADED without the downloaded flag: the flag is set
                                // when caching is on and the file exists, otherwise the status
                                // drops to NONE.
                                if (autoCacheEnabled &&
                                    activity.isCachedFile(ci.fileName))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    // update tracking status of uncached file
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheItemStatus status = ci.status;

                            // Queued items start downloading when auto-download is on, except live
                            // streams and uncacheable items.
                            if (autoDownload &&
                                status == CacheItem.CacheItemStatus.QUEUED)
                            {
                                if (item.isCacheable() &&
                                    !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                     status == CacheItem.CacheItemStatus.STREAMING)
                            {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the service's current one is set to STOPPED.
                                if (!isSamePlaylist ||
                                    !isCurrentTrack)
                                {
                                    // another track is playing now, so mark this one as stopped
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and in any other state it is left
                        // alone.
                        if (isSamePlaylist &&
                            isCurrentTrack)
                        {
                            CacheItem.CacheItemStatus newStatus;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                                }
                                else
                                {
                                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            }

                            activity.audioCacheService.setItemState(uri, newStatus);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // audio service not bound, so only check the cached files
                    int trackCount = activity.playlist.size();
                    // Without a bound playback service only the file checks run.
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                            if (ci.downloaded)
                            {
                                if (!(autoCacheEnabled &&
                                      activity.isCachedFile(ci.fileName)))
                                {
                                    // offline file is missing, so mark it as not downloaded
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                if (autoCacheEnabled && activity.isCachedFile(ci.fileName))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    // update tracking status of uncached file
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the raw AsyncTask type and unboxed again in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the pass; the rows are redrawn only for an uncancelled run
         * that changed a record.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            if (!isCancelled() &&
                updated &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reloads the content banner when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parentLayout);
    }

    /**
     * Managed dialogs: each id is created once and cached until removeDialog, while
     * onPrepareDialog runs before every show and does the actual work.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case GET_TRACK_INFO_DIALOG:
        {
            // Inflated without a parent because the dialog supplies the container; the field lets
            // onPrepareDialog and onSaveInstanceState reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                         .setTitle(R.string.track_info_dialog_title)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                         // OK and cancel both end the info state, so onPrepareDialog and
                         // onSaveInstanceState treat the dialog as closed.
                         showingTrackInfo = false;
                     }
                 })
                         .setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                         showingTrackInfo = false;
                     }
                 })
                         .create();

            break;
        }

        case GETTING_TRACK_INFO_DIALOG:
        {
            // Indeterminate progress shown while the metadata task runs.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel also removes the dialog, so the next request creates a fresh one
                    // whose preparation starts a new task.
                    if (trackInfoTask != null)
                    {
                        // cancel the background task and dismiss the dialog
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            };
            progressDialog.setOnCancelListener(dialogCancel);
            dialog = progressDialog;
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog and fills or starts it from the fields.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case GET_TRACK_INFO_DIALOG:
        {
            // Nothing is filled once the info state has ended or while the view was never
            // inflated.
            if (showingTrackInfo != true ||
                trackInfoView == null)
            {
                // no track info to show
                break;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // An empty or missing title shows the track_has_no_title text instead.
                tv.setText(trackTitle != null && trackTitle.length() > 0 ?
                               trackTitle :
                               getString(R.string.track_has_no_title));
            }

            // artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            // Each optional section shows its heading, divider line and text only when its value
            // is non-empty and hides all three otherwise; album, year, station details and
            // description follow the same pattern.
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null &&
                trackArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            // album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null &&
                trackAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            // year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null &&
                trackYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            // shoutcast info
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null &&
                trackShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            // description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null &&
                trackDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The saved scroll position is restored only when a description is shown.
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null)
                    {
                        // scroll once the dialog's view has been laid out
                        scrollview.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
            break;
        }

        // Preparing the progress dialog starts the metadata work for gettingTrackInfoItem; the
        // finished task calls showTrackInfo, which removes this dialog and opens the info dialog.
        case GETTING_TRACK_INFO_DIALOG:
        {
            // start operation
            AudioItem item = gettingTrackInfoItem;

            // No item means nothing to fetch; the removal is posted so it runs after this prepare
            // call returns.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }

            // Final copy for the listeners below.
            final AudioItem trackItem = item;

            // Live streams get station details instead of file tags. A uri equal to lastHtml skips
            // the lookup and shows the info with ChoiceResult.empty().
            if (item.type.isLiveStream())
            {
                if (isDifferentFromLastHtml(item.uri))
                {
                    gettingTrackInfoItem = item;
                    MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(ChoiceResult result)
                        {
                            // A null result is recorded so the next request for this uri skips the
                            // lookup; showTrackInfo treats the null result like an empty one.
                            if (result == null)
                            {
                                lastHtml = trackItem.uri;
                            }
                            showTrackInfo(trackItem, result);
                        }
                    };
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    trackInfoTask = fetchTask;
                    // The stream uri is the only input to the fetch.
                    fetchTask.execute(new String[] {item.uri});
                }
                else
                {
                    showTrackInfo(item, ChoiceResult.empty());
                }
                break;
            }

            gettingTrackInfoItem = item;
            // Tag results are written into the item object itself before the dialog is shown.
            MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener()
            {
                @Override
                public void onMetadataLoaded(String tagTitle, String tagAlbum, String tagArtist, String tagYear)
                {


                    // An empty tag title keeps the item's existing title, while album, artist and
                    // year are replaced even by null values.
                    if (tagTitle != null &&
                        tagTitle.length() > 0)
                    {
                        trackItem.title = tagTitle;
                    }
                    trackItem.album = tagAlbum;
                    trackItem.artist = tagArtist;
                    trackItem.year = tagYear;

                    showTrackInfo(trackItem, ChoiceResult.empty());
                }
            };

            // Asset items are opened from the app's assets; every other item is read from its uri
            // by RemoteStreamInfoTask.
            if (item.isAsset())
            {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                trackInfoTask = assetTask;

                try
                {
                    String source = item.uri;
                    // The list may still be loading when a restart shows this dialog again.
                    String folder = (playlist != null) ? playlist.folder : null;
                    // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                    // opens a.mp3 as is.
                    String path = (folder != null && !"".equals(folder) ?
                                       folder + "/" + source :
                                       source);

                    // openFd throws IOException for a missing asset and also for one stored
                    // compressed, which the catch below handles.
                    assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                }
                catch (IOException e)
                {
                    // The failure clears the fetch state and removes the progress dialog with a
                    // post, as in the no-item case.
                    e.printStackTrace();

                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
            else
            {
                RemoteStreamInfoTask streamTask = new RemoteStreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] {item.uri});
            }
            break;
        }
        default:
            break;
        }
    }

    // context menu groups for the playlist items
    private static final int RINGTONE_ID = 0x01;
    /**
     * Group ids for the row context menu; the item id carries the row position.
     * onCreateItemContextMenu adds the track info, ringtone, notification, alarm and share items,
     * and onContextItemSelected also handles the other groups.
     */
    private static final int NOTIFICATION_SOUND_ID = 0x02;
    private static final int ALARM_SOUND_ID = 0x03;
    private static final int SHOW_TRACK_INFO_ID = 0x06;
    private static final int SHARE_TRACK_ID = 0x04;
    private static final int DOWNLOAD_TRACK_ID = 0x0b;
    private static final int DOWNLOAD_OFFLINE_TRACK_ID = 0x0c;
    private static final int CANCEL_DOWNLOADING_TRACK_ID = 0x0d;
    private static final int PLAY_TRACK_ID = 0x0e;
    private static final int STREAM_TRACK_ID = 0x0f;
    private static final int PAUSE_TRACK_ID = 0x10;
    private static final int STOP_TRACK_ID = 0x11;
    private static final int RESET_TRACK_ID = 0x12;
    private static final int DELETE_CACHED_TRACK_ID = 0x13;

    /**
     * Inflates the options menu and adjusts it: the share item is forced onto the action bar with
     * its icon or removed, and the refresh item is kept only when refreshNeeded, starting a
     * pending animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's variant that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                // Any mode other than SEQUENTIAL checks the on entry.
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                      R.id.shuffle_mode_off :
                                      R.id.shuffle_mode_on);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                // Starts at the off entry, so OFF and any other mode not listed check
                // repeat_mode_off.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                if (mode == Playlist.RepeatMode.ALL_TRACKS)
                {
                    id = R.id.repeat_mode_all;
                }
                else if (mode == Playlist.RepeatMode.ONE_TRACK)
                {
                    id = R.id.repeat_mode_single;
                }

                mi = sub.findItem(id);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; anything not handled here, and both shuffle entries, also go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
        // Shows the no_current_track toast in every case.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
        {
            // save the list position and player state before expanding the playlist
            savePlaybackState();

            // expand the playlist and start the refresh animation
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        }

        // Each repeat entry needs a playlist; without one the base class gets the item.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
            break;

        // The share text comes from the service's track when it has one, otherwise from the
        // playlist's current item, otherwise from a generic text built from fallbackNameIndex.
        case R.id.share:
        {
            String messageText = "";

            // Service path: the now-playing text unless it is empty or the placeholder, then a
            // remote track's uri appended after a space.
            if (audioService != null &&
                audioService.isTrackLoaded())
            {
                String trackName = audioService.getNowPlayingText();

                if (trackName != null &&
                    trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track)))
                {
                    messageText = getString(R.string.listening_to, trackName);
                }

                AudioItem currentAudioItem = audioService.getCurrentItem();
                if (currentAudioItem != null &&
                    currentAudioItem.isRemote())
                {
                    if (messageText.length() > 0)
                    {
                        messageText += " ";
                    }
                    messageText += currentAudioItem.uri;
                }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1)
            {
                // No loaded track in the service: the playlist's current item is described with
                // buildNowPlayingText.
                messageText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Example: the service's now-playing text is the no_track string and its track is
            // local, so messageText stays empty and the generic fallback text is used.
            if (messageText.length() == 0)
            {
                messageText = getString(R.string.listening_to,
                                        StringResolver.resolve(this, fallbackNameIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);

            // Starts the send intent directly, without a chooser.
            startActivity(sendIntent);
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // also passed on to the base class
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // also passed on to the base class
            handled = false;
            break;

        // Stop goes to the service's stop action as a start intent, even when the service is
        // playing another playlist.
        case R.id.stop:
        {
            // stop playback
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }

        default:
            handled = false;
            break;
        }

        if (handled == false)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Row context menu actions: the group id selects the action and the item id is the row
     * position, as added by onCreateItemContextMenu. Items with id -1 go straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id != -1)
        {
            boolean isHandled = true;

            int trackId = id;

            switch (item.getGroupId())
            {
            // Stores the item for the progress dialog, whose preparation starts the fetch.
            case SHOW_TRACK_INFO_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // The write-settings check comes first; once it passes, handleSaveRequest deals with
            // the storage permission and then sets the track.
            case RINGTONE_ID:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSaveRequest(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                          trackId);
                    }
                    else
                    {
                        handleWriteSettingsRequest(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                                   trackId);
                    }
                }
                break;

            // Same flow as the ringtone entry, for the notification sound.
            case NOTIFICATION_SOUND_ID:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSaveRequest(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                          trackId);
                    }
                    else
                    {
                        handleWriteSettingsRequest(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                                   trackId);
                    }
                }
                break;

            case ALARM_SOUND_ID:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSaveRequest(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                          trackId);
                    }
                    else
                    {
                        handleWriteSettingsRequest(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                                   trackId);
                    }
                }
                break;

            // Shares the chosen row's text, falling back to the generic text when it is empty; a
            // missing playlist or item shows an error toast instead.
            case SHARE_TRACK_ID:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null)
                        {
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0)
                            {
                                messageText = getString(R.string.listening_to,
                                                        StringResolver.resolve(this, fallbackNameIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Play and stream both go through playTrack.
            case PLAY_TRACK_ID:
            case STREAM_TRACK_ID:
            {
                playTrack(trackId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            // Pauses only when the row is the current track of the playlist the service is using;
            // any other row is ignored.
            case PAUSE_TRACK_ID:
            {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackId))
                {
                    // pause the track
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case STOP_TRACK_ID:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackId))
                {
                    // stop playing the content
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewinds the current track of the active playlist and clears its saved progress; for
            // any other row only the saved progress is cleared, which needs the cache service. The
            // rows are redrawn only when something was reset.
            case RESET_TRACK_ID:
                if (audioService != null &&
                    playlist != null)
                {
                    boolean saveState = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackId))
                    {
                        // rewind the playing track
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            // reset the saved progress of the track
                            audioCacheService.setItemProgress(playlist.getUri(trackId), 0);
                        }

                        saveState = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // reset the saved progress of the track
                        audioCacheService.setItemProgress(playlist.getUri(trackId), 0);
                        saveState = true;
                    }

                    if (saveState)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloads the track and plays it when ready: a PendingIntent to the service's PLAY
            // action carries the row index, playlist id, manager prefix, title and a nested
            // PendingIntent for the manager's load intent.
            case DOWNLOAD_TRACK_ID:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackId);

                if (audioItem == null ||
                    !audioItem.isCacheable() ||
                    audioItem.type.isLiveStream())
                {
                    break;
                }

                // Each PendingIntent gets its own request code from NotificationIdGenerator; with
                // equal intents and codes, getService with flags 0 returns the existing
                // PendingIntent and its older extras.
                int requestCode = NotificationIdGenerator.next();

                Playlist playlistReference = playlist;
                String title = audioItem.title;

                Intent autoPlayIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.PLAY",
                                                   null,
                                                   this,
                                                   AudioService.class);
                autoPlayIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", trackId);
                autoPlayIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);

                if (playlistReference != null)
                {
                    autoPlayIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID",
                                            playlistReference.id);
                }
                autoPlayIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio476311_PlaylistManager.getActionPrefix());

                if (title != null &&
                    !title.isEmpty())
                {
                    autoPlayIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TITLE", title);
                }

                Intent loadPlaylistIntent = Audio476311_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio476311_playlist.json");
                autoPlayIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                                 NotificationIdGenerator.next(),
                                                                 loadPlaylistIntent,
                                                                 0));

                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               autoPlayIntent,
                                                                               0);

                // A null PendingIntent shows an error and still reports the item as handled.
                if (autoPlayPendingIntent == null)
                {
                    Toast.makeText(this,
                                   R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent starts the service with the same autoplay data.
                if (audioCacheService != null)
                {
                    // download the item and start playing it when ready
                    audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                }
                else
                {
                    Intent intent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", true);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    startService(intent);
                }

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            // Download only, without playback; the same cacheable and non-live checks apply.
            case DOWNLOAD_OFFLINE_TRACK_ID:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackId);

                if (audioItem == null ||
                    !audioItem.isCacheable() ||
                    audioItem.type.isLiveStream())
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    // download the item
                    audioCacheService.downloadFile(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case CANCEL_DOWNLOADING_TRACK_ID:
            {
                if (playlist == null ||
                    audioCacheService == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackId);

                if (audioItem == null)
                {
                    break;
                }

                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent.
            case DELETE_CACHED_TRACK_ID:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackId);

                if (audioItem == null)
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    // delete the cached file
                    audioCacheService.deleteCached(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            }

            default:
                isHandled = super.onContextItemSelected(item);
                break;
            }

            return isHandled;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Clears the fetch state at once and does the UI work in a Runnable posted to the main-thread
     * handler: it removes the progress dialog, fills the track fields from the item and the
     * station result, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final ChoiceResult choice)
    {
        final Handler finalHandler = handler;

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (finalHandler != null)
        {
            finalHandler.post(
                    new Runnable()
                    {
                        // this happens on main thread
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                            // Platform line separator used to stack lines in the title and in the
                            // station details.
                            String rn = System.getProperty("line.separator");
                            String shoutcast = "";

                            // For files, or a live stream without a result, the title is the
                            // item's own.
                            if (choice == null ||
                                choice == ChoiceResult.empty())
                            {
                                trackTitle = item.title;
                            }
                            else
                            {
                                String title = choice.getSongTitle();
                                // With a song title, the station title and the song title are
                                // separated by one blank line.
                                if (title.length() > 0)
                                {
                                    trackTitle = item.title + rn + rn + title;
                                }
                                else
                                {
                                    trackTitle = item.title;
                                }

                                // Example: online 1 picks the online text, followed by one line
                                // each for current and unique listeners, peak listeners, maximum
                                // listeners and bitrate, filled from the ChoiceResult fields.
                                shoutcast = getString(choice.online != 0 ?
                                                          R.string.metadata_status_online :
                                                          R.string.metadata_status_offline);

                                shoutcast += rn + getString(R.string.metadata_current_listeners,
                                                            Integer.valueOf(choice.currentListeners),
                                                            Integer.valueOf(choice.uniqueListeners));
                                shoutcast += rn + getString(R.string.metadata_peak_listeners,
                                                            Integer.valueOf(choice.peakListeners));
                                shoutcast += rn + getString(R.string.metadata_max_listeners,
                                                            Integer.valueOf(choice.maxListeners));
                                shoutcast += rn + getString(R.string.metadata_bitrate,
                                                            Integer.valueOf(choice.bitrate));
                            }

                            trackShoutcast = shoutcast;
                            // File tags were stored in the item by the tag listener.
                            boolean noChoice = (choice == null || choice == ChoiceResult.empty());
                            // A station result clears the tag fields so older tag values are not
                            // shown beside station details.
                            trackArtist = (noChoice ? item.artist : "");
                            trackAlbum = (noChoice ? item.album : "");
                            trackYear = (noChoice ? item.year : "");
                            trackDescription = item.description;
                            // A new track starts at the top of the dialog.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            // onPrepareDialog copies the fields into the view on this show.
                            showDialog(GET_TRACK_INFO_DIALOG);

                            isDifferentFromLastHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Clears the task and the item being fetched; it does not remove any dialog.
     */
    void dismissLoadingTrackInfoDialog()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Only resets the saved scroll position to the top.
     */
    void updateTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Mode preferences live in a file opened by name, separate from the activity-private
     * preferences that savePlaybackState uses.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalveto.ringtonesmlhero.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when nothing is stored; valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks run
     * only when getPlayerPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // check shared prefs first
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            String str = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(str);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // check shared prefs first
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            String str = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(str);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Before the menu item exists, this only records the request in refreshAnimationPending so
     * onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation()
    {
        // With the item present the action view is expanded at once and the pending flag is
        // cleared.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimationPending = false;
        }
        else
        {
            refreshAnimationPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * start an animation that is no longer wanted.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimationPending = false;
    }

    /**
     * Assumes phone service when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
     * no service. It hides and refuses the ringtone option.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // assume no phone service if phone type is "none"
        if (telephonyManager != null)
        {
            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneService;
    }

    /**
     * Row tap plays that row's track; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the row's items with the row position as item id, so onContextItemSelected reads it
     * back with getItemId. A row without an item still gets the enabled actions under a generic
     * header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                                int position)
    {
        if (playlist != null &&
            playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setTrackAsType.
            if (ringtoneEnabled &&
                hasPhoneService())
            {
                menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(SHARE_TRACK_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the row in the playlist, hands the playlist to the service and sends PLAY with the
     * row index; nothing is sent when the adapter has no item at that position or no service
     * reference exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so the position must be a row position as the adapter
        // sees it.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter == null ?
                                   null :
                                   adapter.getItem(position));

        // start playing the specified audio item
        if (audioItem != null &&
            audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so the title view is looked up again on the next update.
            titleView = null;

            // Without a live connection the play intent itself is used to bind, and
            // refreshPlaybackUi then runs from onServiceConnected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // update playback UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Footer clicks: play, pause and stop go to the service as start intents; previous and next go
     * to the service only when it plays this playlist and otherwise move the local selection; the
     * indicators cycle the modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
        case R.id.play:
        {
            if (audioService != null)
            {
                // Hands over the playlist and asks to play its current index, or index 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                int currentIndex = (playlist == null ? 0 : playlist.getCurrentIndex());
                playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
        }

        case R.id.pause:
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        // When the service is not playing this list, previous only moves the local selection and
        // redraws the rows; no playback starts.
        case R.id.prev:
        {
            if (isPlaybackActive())
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }

        case R.id.next:
        {
            // Same split as for previous; locally the playlist advances with
            // Playlist.AdvanceReason.MANUAL.
            if (isPlaybackActive())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }

        // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
        // turns shuffle off.
        case R.id.indicator_shuffle:
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
            break;
        }

        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
            break;
        }

        default:
            break;
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the activity's, takes
     * the stored modes and is synced into the service; not loaded triggers an expansion; an
     * expansion error stops the animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous activity playlist; a service without any playlist
                // counts too.
                boolean isCurrentPlaylist = (audioService != null &&
                                             (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes come from preferences so the user's choice overrides whatever the file
                // holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio476311_PlaylistManager.getLoadedPlaylist();
                // A missing playlist leaves everything unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // A service that was using the previous activity playlist, or none, is given
                    // the new object directly.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    // update playback UI
                    refreshPlaybackUi();

                    // blink the current time while this playlist is paused
                    if (audioService != null &&
                        isPlaybackActive() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No usable cache file, so the playlist is built by expanding it instead.
                expandPlaylist();
            }
            else if ("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean isCurrentPlaylist = (audioService != null &&
                                             (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio476311_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // The animation stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.dalveto.ringtonesmlhero.Audio476311.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusStr = intent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;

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

    /**
     * Accepts the two ringtone result broadcasts; neither action changes the UI.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the footer and the list while this activity's
     * playlist is the active one.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String intentAction = intent.getAction();

            if (!isPlaybackActive())
            {
                // don't respond to any of these broadcasts if the audio service is used by a different activity
                return;
            }

            if ("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String state = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.STATE");
                intent.getIntExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an AudioService.State constant name. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                AudioService.State playbackState = AudioService.State.valueOf(state);

                switch (playbackState)
                {
                // Preparing shows pause, stops the blink and zeroes the bar and the elapsed time
                // while the track loads.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the position, shows play and stops the blink.
                case Stopped:
                    resetPlaybackPosition();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // clear title if not showing status text
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        // Example: the title shows a now-playing text when playback stops, so it
                        // becomes empty; the no_track placeholder is left as it is.
                        setTrackTitle("");
                    }
                    break;

                // Refreshing the whole footer also restarts the one-second ticker.
                case Playing:
                    // update playback UI
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and blinks the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Position updates move the bar and the time only while the bar is known.
                if (seekBar != null)
                {
                    int offset = intent.getIntExtra("com.dalveto.ringtonesmlhero.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.format(offset));
                }
            }
            else if ("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Empty or missing text shows the no_track placeholder; a non-empty text that
                // arrives while the service is stopped and the title shows something other than
                // the placeholder becomes an empty title.
                String title = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT");
                if (title != null &&
                    title.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if ("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("com.dalveto.ringtonesmlhero.broadcast.ERROR".equals(intentAction))
            {
                // Errors replace the title text, and because statusText is then not the
                // placeholder, refreshPlaybackUi keeps it.
                String errorMsg = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Finishes the storage permission request for the parked track: a granted result sets it as
     * the matching type. The parked request is cleared afterwards in every case, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        // pendingTrackIndex holds the track position stored by handleSaveRequest.
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
        {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission granted, so set the track now
                setTrackAsType(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
        }

        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
        {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission granted, so set the track now
                setTrackAsType(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        }

        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
        {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission granted, so set the track now
                setTrackAsType(pendingTrackIndex, RINGTONE_TYPE_ALARM);
            }
            break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns from the write-settings screen: with access granted and a request still parked, the
     * storage permission step follows; without access the request is dropped. Every result also
     * goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 &&
                    pendingTrackIndex != -1)
                {
                    handleSaveRequest(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only calls through to the base class.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
