/*
 * Runs an audio list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors a bound AudioService in a control bar with play, pause, previous, next, shuffle, repeat,
 * a seek bar and time labels. onStart binds the player service and registers three local broadcast
 * receivers, and onStop unbinds them, so the connection callbacks and receivers only act between
 * those two calls. Expandable playlists go through the playlist manager service, whose LOADED and
 * EXPANDED broadcasts swap in the new list, merge it into the player service and redraw the rows;
 * other playlists are built in place from array resources. Row context menus show track metadata,
 * share a track, set it as ringtone, notification or alarm sound after permission steps, and drive
 * cache and playback actions. Shuffle and repeat choices are stored in shared preferences and
 * pushed to both the local and the service playlist.
 */
package com.dalveto.ringtonesmlhero;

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
import android.support.v4.content.ContextCompat;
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

public class Audio476315 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnCreateItemContextMenuListener {
    // Theme
    private static boolean enabledByDefault = true;
    private int toolbarColor; // toolbar swatch color, used as the music controls background
    /**
     * -1 means not resolved yet. onCreate fills it once from StringResolver.getDefaultIndex, and
     * both share paths pass it to StringResolver.resolve when they need fallback text.
     */
    int fallbackNameIndex = -1;

    //Broadcast receiver for receiving status updates from the playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Tasks
    private CacheUpdateTask cacheTask;
    private AudioCacheApi cacheApi;

    // Services
    private AudioService audioService;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or in onStop. bindRequested is
     * set just before each bindService call, in onStart and playTrack, so onStart does not bind
     * twice and onStop can unbind a request whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    //Broadcast receiver for receiving status updates from the player service
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    /**
     * Decides how the list is produced. When true, the playlist manager loads, expands and saves
     * it and a refresh action is offered. When false, onCreate builds it directly from the track
     * arrays. It is saved and restored with instance state.
     */
    private boolean playlistExpandable;

    /**
     * Auto-play requests are consumed by whichever of onServiceConnected and refreshPlaylistView
     * first sees both a playlist and a service. autoPlayTrack holds the index from the launch
     * intent, and -1 means none.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The list shown on this screen. It may be a different object from the service's playlist.
     * isPlayingPlaylist uses isSamePlaylist to decide whether the controls reflect the service at
     * all.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM initial value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Menu
    private boolean shareActionVisible = true;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshAnimationPending remembers a start request made while refreshMenuItem was still null.
     * Both are saved in instance state, so an expansion running across a rotation still animates.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimationPending;
    private MenuItem refreshMenuItem;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Track Info stuff
    boolean showingTrackInfo;
    /**
     * The track info strings are filled by populateTrackInfo and written into dialog 2 by
     * onPrepareDialog. All of them go through onSaveInstanceState, so a recreated activity shows
     * the same dialog content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied after a post in onPrepareDialog, and reset to 0 by showTrackInfo for each newly
     * fetched track.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * pendingTrackInfoItem is non-null while the progress dialog 3 waits for metadata. It is saved
     * so that preparing dialog 3 again after recreation restarts the fetch. currentTask is the
     * running fetch, cancelled from the progress dialog's cancel listener and in onDestroy.
     * lastBadHtml holds the uri of the last live stream whose fetch returned null, so asking again
     * for that uri skips the network and shows an empty result.
     */
    AudioItem pendingTrackInfoItem;
    MetadataLoadTask currentTask;
    volatile String lastBadHtml;

    /**
     * A media type (1 to 3, the same values used as permission request codes) and a row index,
     * kept while a permission step is in flight. -1 in both means nothing is pending, and every
     * outcome path resets them.
     */
    private int pendingActionType = -1;
    private int pendingTrackIndex = -1;

    // Player interface
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity, the main thread. Dialog changes requested from callbacks and from inside
     * onPrepareDialog go through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Starting tints only. applyThemeColors replaces both from the toolbar theme or the swatch
     * icon color before the icons are usually seen.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These views are looked up lazily on first use and cached. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView, so they are found again after the layout may
     * have changed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text given to setTrackTitle. Several paths compare it with R.string.no_track to
     * decide whether a new title may replace it. It is also saved in instance state and pushed
     * back to the view in onCreate.
     */
    private String statusText;
    private Toast toast = null;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceReference yields the service, and later steps here still check
            // audioService for null. The controls are refreshed first so they reflect the service
            // before any auto-play starts.
            Audio476315.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio476315.this.serviceBound = true;
            Audio476315.this.refreshPlayerControls();
            if (Audio476315.this.audioService != null && Audio476315.this.isPlayingPlaylist()
                    && Audio476315.this.audioService.getState() == AudioService.State.Paused) {
                // A paused track of this screen's playlist is signalled by blinking the current
                // time label.
                if (Audio476315.this.blinkAnimator != null) Audio476315.this.blinkAnimator.start();
            }
            if (Audio476315.this.playlist != null && Audio476315.this.audioService != null) {
                Playlist playlist = Audio476315.this.audioService.getPlaylist();
                // The service has no tracks yet, so it takes this screen's list. Like every
                // hand-over in this class, it clears pendingSeekPosition and turns resume off.
                if (playlist == null || playlist.size() == 0) {
                    Audio476315.this.audioService.setPlaylist(Audio476315.this.playlist);
                    Audio476315.this.audioService.pendingSeekPosition = 0;
                    Audio476315.this.audioService.setResumeEnabled(false);
                } else {
                    // Same playlist already in the service: this screen adopts the service's
                    // instance so the current index and player state it shows match what is
                    // actually playing, and the adapter is pointed at that instance.
                    if (Audio476315.this.playlist.isSamePlaylist(playlist)) {
                        // Use the service's playlist
                        Audio476315.this.playlist = playlist;
                        Audio476315.this.audioService.pendingSeekPosition = 0;
                        Audio476315.this.audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio476315.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                // Pending auto-play is consumed here at most once. A track index passed in the
                // launch intent wins over plain start-up auto-play, and both flags are cleared so
                // a later rebind does not restart playback. As in refreshPlaylistView, it never
                // interrupts playback: it starts only when the service is stopped, or paused on
                // another playlist.
                boolean idle = Audio476315.this.audioService.isStopped() || (Audio476315.this.audioService.isPaused()
                        && !Audio476315.this.playlist.isSamePlaylist(Audio476315.this.audioService.getPlaylist()));
                // Example: the launch intent carries AutoPlayTrack 3 and the service is stopped,
                // so track 3 plays. If the service was playing, nothing starts, but both auto-play
                // flags are still cleared.
                if (Audio476315.this.autoPlayTrack >= 0) {
                    if (idle) Audio476315.this.playTrack(Audio476315.this.autoPlayTrack);
                    Audio476315.this.autoPlayTrack = -1;
                    Audio476315.this.autoPlayOnStart = false;
                } else if (Audio476315.this.autoPlayOnStart) {
                    if (idle) Audio476315.this.playTrack(0);
                    Audio476315.this.autoPlayOnStart = false;
                }
            }
            // Icons come from the stored preferences rather than the service, so they match what
            // the options menu shows as checked.
            Audio476315.this.updateShuffleIcon(Audio476315.this.getShuffleMode());
            Audio476315.this.updateRepeatIcon(Audio476315.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so the
            // null checks elsewhere do not detect a lost connection.
            Audio476315.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio476315.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio476315.this.cacheServiceBound = true;
            Audio476315.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio476315.this.cacheService.requestMergeAndDelete("Audio476315_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio476315.this.cacheServiceBound = false;
            Audio476315.this.cacheApi = null;
        }
    };

    // Toggles the current time view on each tick while playback is paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible. stopBlinking stops
        // the timer and forces the label visible again, so a pause never leaves it hidden.
        @Override
        public final void run() {
            if (Audio476315.this.currentTimeView != null) {
                if (Audio476315.this.blinkVisible) {
                    Audio476315.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio476315.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio476315.this.blinkVisible = !Audio476315.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none; the label then reads 0:00. The runnable
            // reposts itself every 1000 ms only while the service reports playing, so after a
            // pause or stop it ends by itself.
            if (Audio476315.this.audioService != null) {
                if (Audio476315.this.seekBar != null) {
                    int position = Audio476315.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio476315.this.seekBar.setProgress(position);
                        Audio476315.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio476315.this.seekBar.setProgress(position);
                        Audio476315.this.setCurrentTime("0:00");
                    }
                    if (Audio476315.this.audioService.isPlaying()) {
                        Audio476315.this.seekBar.postDelayed(Audio476315.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Identity comparison with ChoiceResult.empty(), so only a real fetch result adds stream
     * statistics. With a song title, item title "Radio" and song "Tune" give "Radio", two line
     * separators, then "Tune". Artist, album and year are always cleared here, so those sections
     * of dialog 2 stay hidden after a fresh fetch. The description always comes from the item.
     */
    private void populateTrackInfo(AudioItem item, ChoiceResult result) {
        if (result != null && result != ChoiceResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            String stats = "";
            // A non-zero online field picks the online text. The next lines append one formatted
            // line each for current and unique listeners, peak, maximum and bitrate, joined by the
            // platform line separator.
            stats = stats + getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            stats = stats + lineSeparator;
            stats = stats + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) });
            stats = stats + lineSeparator;
            stats = stats + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) });
            stats = stats + lineSeparator;
            stats = stats + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) });
            stats = stats + lineSeparator;
            this.trackInfoShoutcast = (stats + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls stay live only when the service is playing this screen's playlist.
            // Otherwise the else branch resets them, because they would describe another list.
            if ((this.audioService != null) && (isPlayingPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only if no title view is cached yet, no
                    // title was set, or the title still reads no_track. An error or status text
                    // set by the receiver is therefore kept.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String time = "";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 is shown as 0:00 rather than formatted.
                    if (duration != -1)
                        time = TimeFormatter.format(duration);
                    else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop; progressUpdater keeps it
                        // going only while playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags act. The seek is sent
                // to the service only while it still plays this playlist, but the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if ((fromUser) && (Audio476315.this.audioService != null)) {
                            if (Audio476315.this.isPlayingPlaylist())
                                Audio476315.this.audioService.seekTo(progress);
                            Audio476315.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Not this screen's playlist, or no service: the bar is disabled and reset, the
                // title shows no_track, and the rows are redrawn so no row keeps a playing mark.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a share line from an item. Title "Song" with artist "A" and year "1999" but no album
     * gives "Song (A, 1999)". Album only gives "Song (B)". No artist, album or year leaves "Song".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // Remote items also get their uri after one space, for example "Song (A) "
                // followed by the uri. Local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? new StringBuilder().append(title).append(" ").toString() : title) + item.uri : title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        // Every path ends here, so the result is the listening_to format even when the text is
        // empty.
        return getString(R.string.listening_to, new Object[] { text });
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's playlist, so a service busy with another
        // list shows the play button here.
        boolean showPause = (playing) && (isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingPlaylist() {
        // The service's playlist may be null; the check then depends on how isSamePlaylist treats
        // null.
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only retints with the active color and keeps whatever drawable is set. The other
        // cases reset the shuffle drawable with the inactive tint.
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    localImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF gets the plain repeat drawable with the inactive tint, ALL_TRACKS the same drawable
        // with the active tint, ONE_TRACK the repeat-one drawable with the active tint.
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (repeatMode) {
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the local and the service playlist, shuffling each when switching on, then
     * updates the icon and rows and stores the mode name under PLAYLIST_MODE. commit writes
     * synchronously, so getShuffleMode reads the new value right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled only when there is no local list or hasSameOrder
            // reports a different order. If both references hold the same list, already shuffled
            // above, it is not shuffled a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
        }
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                localEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the service is told through setRepeatMode, the local list
     * through its field, and the name is stored under REPEAT_MODE. A null or empty toastText, as
     * from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                localEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void stopBlinking() {
        // Needs both the timer and the label. If the label was never looked up there is nothing to
        // restore.
        if ((this.blinkAnimator != null) && (this.currentTimeView != null)) {
            this.blinkAnimator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in this order and shows a long toast at the first failure: external storage mounted,
     * playlist present, valid index with an item, not a live stream, and phone service when
     * setting a ringtone. If all pass, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type. getMediaTypeName throws for types other than ringtone,
     * notification or alarm.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem localAudioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    localAudioItem = this.playlist.getItem(trackIndex);
                }
                if (localAudioItem != null) {
                    if (localAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getMediaTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                        localIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        localIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(localIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getMediaTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476315_activity_title);

        // The stub is inflated before the button lookups below, because the play, pause, prev,
        // next, shuffle and repeat views live in the inflated layout. With View.NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            localViewStub.setInflatedId(View.NO_ID);
            if (localViewStub.inflate() == null) {
                localViewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler. Later code dereferences recyclerView without a
        // null check, and refreshPlaylistView is the only method that returns early when it is
        // absent.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only while still -1.
        if (this.fallbackNameIndex == -1) {
            this.fallbackNameIndex = StringResolver.getDefaultIndex(this);
        }

        boolean defaultAutoPlay = false;
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A pending metadata fetch counts as track info in progress too. This flag later picks
            // a maximum age of 0 for the playlist load so the list request does not compete with
            // the dialog restore.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html" and
            // "GettingTrackInfo".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view here because refreshPlayerControls only
            // replaces it under the conditions described there.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent localIntent = getIntent();
        boolean fromNotification;
        if (localIntent != null) {
            // -1 when the extra is absent, which leaves auto-play by index off.
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = localIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play happens only on a fresh launch that did not come from the notification.
        // defaultAutoPlay is always false, so every other case disables it.
        this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification)) ? true : defaultAutoPlay;

        // When the manager is idle, an expandable playlist is requested from it and a fixed one is
        // built in place. When it is busy, its broadcast will deliver the result once onStart
        // registers the receiver.
        if (!Audio476315_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio476315_track_types, R.array.Audio476315_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 0 instead of DEFAULT_MAX_AGE_MILLISECS when the track info dialog is
                // shown or being fetched.
                loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? Audio476315_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
                localPlaylistExpander.resourcePath = "Audio476315/playlist_906711_714185_476315";
                Playlist.PlaylistExpander resourceExpander = localPlaylistExpander.withResources(this,
                        R.array.Audio476315_track_files,
                        R.array.Audio476315_track_titles,
                        R.array.Audio476315_track_descriptions,
                        R.array.Audio476315_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The playlist id is the activity class name, the same id expandPlaylist gives its
                // list, so both routes produce playlists identified alike.
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();
                // With no service bound yet, this only installs the adapter. Auto-play then waits
                // for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags were already restored from
                // the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio476315_track_types, R.array.Audio476315_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio476315_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The system service is fetched by its string name and cast to WindowManager; the rotation
        // is stored in lastRotation.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (localDisplay != null) {
            this.lastRotation = localDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the swatch icon color.
        applyThemeColors(-1);
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The current index is set even without a service, so the list highlights the choice.
            // Playback starts only if the adapter has an item at that index and a service exists.
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            this.audioService.setResumeEnabled(false);
            // The play action string comes from the service itself, with the index in TRACK_INDEX.
            // The title view is dropped so the next refresh looks it up again.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", index);
            startService(playIntent);
            this.trackTitleView = null;
            // Not bound yet: bind and return. onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void refreshPlaylistView() {
        // Called before onCreate has found the list only if a broadcast arrives early; then
        // nothing is drawn.
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once and afterwards only repointed, keeping the row views and
            // the scroll state.
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio476315));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null) {
            // Restores the first fully visible row saved by savePlaybackPosition, 0 when nothing
            // was saved.
            int listIndex = localSharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rules as onServiceConnected: never interrupt playback, start only when
        // stopped or paused on another list, and clear the requests once a service and a playlist
        // both exist.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476315_activity_title);
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the progress indicator shown in the refresh item. The
        // pending flag is cleared so a menu built later does not restart it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimationPending = false;
    }

    /**
     * Without the menu item the request is only remembered in refreshAnimationPending and replayed
     * in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimationPending = false;
            return;
        }
        // Menu item not ready yet; start once the options menu is created
        this.refreshAnimationPending = true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row whose position is no longer known, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setLoadedPlaylist rather than the
        // intent. The manager is told only the file name.
        Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.action.SAVE", null, this, Audio476315_PlaylistManager.class);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", "Audio476315_playlist.json");
        Audio476315_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(localIntent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // makes the receiver call expandPlaylist.
        Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.action.LOAD", null, this, Audio476315_PlaylistManager.class);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", "Audio476315_playlist.json");
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(localIntent);
    }

    private void expandPlaylist() {
        // The expander gets the resource path, modes and id but no track arrays; those travel as
        // resource ids in the extras. SAVE_AFTER_EXPANDING asks the manager to write the result to
        // the same JSON file that loadPlaylist reads.
        Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio476315_PlaylistManager.class);
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.resourcePath = "Audio476315/playlist_906711_714185_476315";
        localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.playlistId = getClass().getName();
        Audio476315_PlaylistManager.setLoadedPlaylist(localPlaylistExpander.build());
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476315_track_files);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476315_track_titles);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476315_track_descriptions);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476315_track_types);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", "Audio476315_playlist.json");
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshAnimation();
    }

    /**
     * Request codes 1, 2 and 3 come from setMediaWithPermission and map to service types 1, 2 and
     * 4. The pending action is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked. An empty result array, as when the request is
                // interrupted, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingActionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One Toast is reused so rapid taps replace its text rather than queue up.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is read with OFF as default. The fallbacks to the playlist, then the
        // service, then OFF apply only when getPrefs returns null. A stored string that names no
        // constant makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named file shared by shuffle and repeat modes. The list position and player state go
        // to getPreferences instead, a separate store.
        return getSharedPreferences("com.dalveto.ringtonesmlhero.AudioActivity", MODE_PRIVATE);
    }

    /**
     * refreshMenuItem is kept only when a refresh action is needed. An animation requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the item is forced into the action bar with a share icon; otherwise
        // it is removed from the menu.
        if (this.shareActionVisible) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // refreshMenuItem is set here and then replays a start requested while the menu did
            // not exist; startRefreshAnimation clears the pending flag once it expands the item.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimationPending)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs: onCreateDialog runs once per id and this method before each show.
        // Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the metadata fetch
        // each time it is shown, including after recreation.
        super.onPrepareDialog(id, dialog);
        TextView localTextView;
        View headingView;
        View lineView;
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view from onCreateDialog
                // exists.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (localTextView != null) {
                        String title = this.trackInfoTitle;
                        if ((title == null) || (title.length() <= 0))
                            title = getString(R.string.track_has_no_title);
                        localTextView.setText(title);
                    }
                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a rule line and a text; all three show only when
                    // the text is non-empty. The album, year, statistics and description sections
                    // below repeat this pattern.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoArtist);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoAlbum);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoYear);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoShoutcast);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoDescription);
                            localTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after a post so it runs once the
                            // text has been laid out; a scroll before layout would have nothing to
                            // move.
                            final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (localScrollView != null)
                                localScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        localScrollView.scrollTo(0, Audio476315.this.trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item comes from the context menu or from the restored bundle. Null means
                // nothing to fetch, and the dialog is removed at the end of this case.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri is not the last failed one is queried by
                        // MetadataFetchTask. A null result records the uri in lastBadHtml, and the
                        // dialog is still shown with that result.
                        if (isDifferentFromLastHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            MetadataFetchTask.Listener shoutcastCallback = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ChoiceResult result) {
                                    if (result == null) {
                                        Audio476315.this.lastBadHtml = item.uri;
                                    }
                                    Audio476315.this.showTrackInfo(item, result);
                                }
                            };
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastCallback);
                            this.currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                            return;
                        }
                        // The same uri failed last time, so no request is made and the dialog
                        // shows the item's title and description only.
                        showTrackInfo(item, ChoiceResult.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = item;
                    // For files the callback ignores the loaded title, album, artist and year and
                    // passes an empty result, so dialog 2 shows only the item's title and
                    // description.
                    MetadataLoadTask.Listener metadataCallback = new MetadataLoadTask.Listener() {
                        @Override
                        public void onMetadataLoaded(String title, String album, String artist, String year) {
                            Audio476315.this.showTrackInfo(item, ChoiceResult.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        this.currentTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // The list may still be loading when a restart shows this dialog again.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Example: folder "tones" and uri "a.mp3" open "tones/a.mp3" from the
                            // assets; an empty or null folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            // openFd failed, so the fetch state is cleared and the progress dialog
                            // is removed in a post, which runs after this prepare call has
                            // returned.
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio476315.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any item that is neither a live stream nor an asset is handed to
                    // RemoteStreamInfoTask with its uri.
                    RemoteStreamInfoTask remoteTask = new RemoteStreamInfoTask(metadataCallback);
                    this.currentTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio476315.this.removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. OK and cancel both clear
                // showingTrackInfo so a recreation does not reopen the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio476315.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio476315.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Indeterminate progress for the fetch. Cancelling aborts the running task and
                // drops the dialog, which acts only while a task exists.
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return localProgressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; the callbacks tell them apart by the which argument.
        // Dismissal by back or outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // A null uri returns false. In onPrepareDialog that sends the item to the empty-result
        // path.
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads them
        // back in that form.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem localAudioItem = playlist.getItem(position);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices hasPhoneService accepts.
            if ((this.ringtoneMenuEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void mergePlaylist(Playlist newPlaylist) {
        // The new list goes to the service unless the service plays a list that is neither the old
        // nor the new one. When the service holds the old list, the new list keeps its own index.
        // When it already holds an equivalent new list, the index is carried over as the comment
        // below describes.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isSamePlaylist(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item
                    // being played. Otherwise the item is looked up in the new playlist, first by
                    // item and then by its uri. If both lookups miss, index stays -1 and the current
                    // index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's state so the rows render playing or paused
                // marks correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so playing from
                    // here switches away from any other playlist, then resumes at the current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(this.playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent playintent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    } else {
                        i = 0;
                    }
                    playintent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", i);
                    playintent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                    startService(playintent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                // Previous and next drive the service only while it plays this list. Otherwise
                // they just move the local cursor and redraw, so the next play starts from the new
                // row.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click always lands on one of
                // the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // The item id is the row position. -1 has no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                // Group 6 opens the progress dialog. Its onPrepareDialog case starts the fetch for
                // the item stored here.
                AudioItem localAudioItem = this.playlist.getItem(itemId);
                if (localAudioItem != null) {
                    localAudioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = localAudioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Setting a sound needs two grants: write settings first, then storage in
                    // setMediaWithPermission. Without the first, the row and type are parked and
                    // the system settings screen is offered.
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Shares the formatted text of this row rather than whatever the
                            // service is playing.
                            String shareText = getNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[] { StringResolver.resolve(this, this.fallbackNameIndex) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and then plays it. The play intent and the playlist-load intent
            // are wrapped in PendingIntents with separate request codes from
            // NotificationIdGenerator.next(). PendingIntents that share a request code and an equal
            // intent resolve to the same token and would overwrite each other.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams are downloaded.
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX", Audio476315_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TITLE", title);
                        Intent loadIntent = Audio476315_PlaylistManager.loadIntent(this, "Audio476315_playlist.json");
                        playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with an error toast. Otherwise a bound cache
                        // service downloads directly, and without it the same request goes out as
                        // a DOWNLOAD intent that starts the service.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only, with AUTOPLAY false, through the bound service when present or a
            // DOWNLOAD intent otherwise.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the row the same way a tap does.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; for any other row the entry does nothing.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    // For the playing row the player seeks to 0 and its cached progress is reset.
                    // For another row only the cache progress is reset, which needs the cache
                    // service. Rows are redrawn only if something changed.
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.pendingSeekPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion goes through the bound cache service when present, otherwise as
                        // a DELETE intent that starts it.
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Stores the action so the permission callbacks can resume it. Media types 1, 2 and 3 double
     * as permission request codes, and onRequestPermissionsResult maps them back to service types
     * 1, 2 and 4.
     */
    private void setMediaWithPermission(int mediaType, int trackIndex) {
        this.pendingActionType = mediaType;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission there are two paths: show the rationale dialog first if the
        // platform asks for it, or request directly with mediaType as request code.
        // onRequestPermissionsResult finishes either way.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than a positive one clears the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingActionType at click time,
                                // which still holds the mediaType stored above.
                                ActivityCompat.requestPermissions(Audio476315.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingActionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            return;
        }
        // Already granted, so the action runs now and the pending pair is cleared.
        switch (mediaType) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingActionType = -1;
        this.pendingTrackIndex = -1;
    }

    private String getMediaTypeName(int mediaType) {
        // Maps RingtoneManager types to the user-facing name used in error toasts. Any other value
        // throws IllegalArgumentException.
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + mediaType);
    }

    private void requestWriteSettingsPermission(int typeId, int trackIndex) {
        // The action is parked before the dialog so onActivityResult can resume it when the user
        // returns from the system write-settings screen, opened for this package with request code
        // 50.
        this.pendingActionType = typeId;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.dalveto.ringtonesmlhero"));
                        startActivityForResult(localIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen's result code is ignored; canWriteSettings is checked again. With the grant,
        // the parked action continues into the storage permission step; without it, the action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingActionType != -1) && (this.pendingTrackIndex != -1))
                    setMediaWithPermission(this.pendingActionType, this.pendingTrackIndex);
            } else {
                this.pendingActionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean consumed = false;
        switch (paramMenuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and player state first, then expands the
                // playlist again through the manager, which also starts the refresh animation.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are consumed only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String shareMessage = "";
                // A loaded track in the service wins: its now-playing text, unless it reads
                // no_track, plus the uri for remote items. Without one, the local current item is
                // formatted. The fallback name covers an empty result.
                if ((this.audioService != null) && (this.audioService.isTrackLoaded())) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        shareMessage = getString(R.string.listening_to, new Object[]{title});
                    AudioItem item = this.audioService.getCurrentItem();
                    if ((item != null) && (item.isRemote())) {
                        if (shareMessage.length() > 0)
                            shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + item.uri;
                    }
                } else {
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                        shareMessage = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, new Object[]{StringResolver.resolve(this, this.fallbackNameIndex)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave consumed false, so the superclass also receives them
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(paramMenuItem)) {
                consumed = true;
            } else {
                consumed = false;
            }
        }
        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode. The repeat block below
        // does the same, with any mode other than ALL_TRACKS or ONE_TRACK marking off.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;

                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list redoes the last completed manager step: EXPANDED expands
        // again and SAVED reloads with the default age. Other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.reloadAds();
            PlaylistStatus status = Audio476315_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio476315_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // A background of -1 leaves the control bar color untouched, but the icon color is still
        // applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    private void applyThemeColors(int color) {
        // For -1 the active color is the contrast of the toolbar theme's primary color. If no
        // toolbar theme is set, the earlier active color stays. The inactive color is then derived
        // from that primary color and the active color, or equals the active one without a theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeResId), activeColor);
        }

        ImageView view2 = (ImageView) findViewById(R.id.play);
        if (view2 != null)
            view2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView view3 = (ImageView) findViewById(R.id.pause);
        if (view3 != null)
            view3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(activeColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(activeColor);

        view2 = (ImageView) findViewById(R.id.prev);
        if (view2 != null)
            view2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view3 = (ImageView) findViewById(R.id.next);
        if (view3 != null)
            view3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint here. updateShuffleIcon and
        // updateRepeatIcon retint them by mode once the service connects.
        view2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view2 != null)
            view2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view3 = (ImageView) findViewById(R.id.indicator_repeat);
        if (view3 != null)
            view3.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(activeColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding, rather than starting, with the START action. onServiceConnected then syncs
        // playlists and may begin auto-play.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
            bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
            // process reach them. Each is registered only if not already held, and onStop clears
            // them.
            IntentFilter audioFilter = new IntentFilter("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalveto.ringtonesmlhero.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Refreshes with whatever service reference is held. A first start has none yet and shows
        // the idle state until the connection arrives.
        refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause so a later refreshPlaylistView
        // can scroll back.
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding; the expansion path already saves with
        // SAVE_AFTER_EXPANDING.
        if ((this.playlistExpandable) && (!Audio476315_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind whose connection has not arrived yet is released too.
        if (this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start finds them again; the refresh animation is
        // stopped with its pending flag cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding metadata fetch so its callback finds no pending item, and drops
        // the service reference kept after unbinding.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is stored only while a fetch is pending, so onCreate can tell a fetch in
        // progress from a dialog already showing.
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is up; otherwise the last stored
        // value is saved.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 there is no separate write-settings grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible (NO_POSITION).
            // The player state and current index are added only with a playlist. Nothing is saved
            // before onCreate sets the layout manager.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        localEditor.putString("playerState", this.playlist.playerState.name());
                        localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    private static boolean isCachedFile(Audio476315 activity, String fileName) {
        boolean exists = false;
        // False without a bound cache service or a file name. Otherwise it checks whether the file
        // exists at the path the cache service reports.
        if ((activity.cacheService != null) && (fileName != null) && (fileName.length() > 0))
            exists = new File(activity.cacheService.getCachePath(fileName)).exists();
        return exists;
    }

    /**
     * A missing telephony manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        // A device without a TelephonyManager is treated as having phone service; only
        // PHONE_TYPE_NONE counts as no phone.
        return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    void showTrackInfo(final AudioItem item, final ChoiceResult result) {
        // Fetch state is cleared at once. The dialog swap is posted, so it runs on the handler's
        // thread after the current callback: remove progress dialog 3, fill the fields, reset the
        // scroll and show dialog 2.
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    void dismissLoadingTrackInfoDialog() {
        currentTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    final class CacheUpdateTask extends AsyncTask {
        /**
         * The task reads playlist and services through this reference; onPostExecute redraws
         * activity's rows.
         */
        Audio476315 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings each row's cache record in line with the files on disk and with the player.
            // It stops early when cancelled and returns a Boolean telling onPostExecute whether
            // any record changed.
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if ((localPlaylist != null) && (activity.cacheService != null)) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is computed against
                    // AudioItem.empty().
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem localAudioItem = activity.playlist.getItem(index);
                        if (localAudioItem != null) {
                            String uri = localAudioItem.uri;
                            boolean isCurrent = localAudioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or while caching
                                // is off, is marked not downloaded. A record with DOWNLOADED
                                // status but no flag gets the flag when the file exists and NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && Audio476315.isCachedFile(activity, cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (isCacheEnabled && Audio476315.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus localState = cacheItem.status;
                                // With auto-download on, queued rows start downloading if
                                // cacheable and not live streams. A row still marked PLAYING or
                                // STREAMING that is not the current item of this playlist is reset
                                // to STOPPED.
                                if ((autoDownload) && (localState == CacheItem.CacheItemStatus.QUEUED)) {
                                    if ((localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(localAudioItem.uri);
                                    }
                                } else if (((localState == CacheItem.CacheItemStatus.PLAYING) || (localState == CacheItem.CacheItemStatus.STREAMING)) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the
                            // record as it is and moves to the next row.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheItemStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheItemStatus.STREAMING;
                                    else {
                                        newState = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags and statuses are
                    // reconciled with the files on disk.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem localAudioItem = activity.playlist.getItem(index);
                        if (localAudioItem != null) {
                            String uri = localAudioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem localCacheItem = activity.cacheService.getCacheItem(uri);
                                if (localCacheItem.downloaded) {
                                    if (isCacheEnabled && Audio476315.isCachedFile(activity, localCacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (localCacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && Audio476315.isCachedFile(activity, localCacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean localBoolean = (Boolean) result;
            // Rows are redrawn only when not cancelled, at least one record changed, and the list
            // view exists.
            if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another list's events never touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.STATE");
                intent.getIntExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a State constant name; valueOf throws for any other
                // string and for null. The rows are redrawn after each handled state.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) blinkAnimator.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already reads no_track, so the
                        // stopped track's name does not linger.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example between
                // onStop and the next refresh.
                if (seekBar == null) {
                    return;
                }
                int position = intent.getIntExtra("com.dalveto.ringtonesmlhero.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped becomes empty unless the title already reads no_track, matching the
                // Stopped case above.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE");
                if (errorMessage == null) return;
                setTrackTitle(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: 0 when there is no service or it holds a
                // different list, 1 when it holds none or the current one. Example: the service
                // has no list, so 1, and the loaded list is handed over below after merging.
                int giveToService = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))) ? 0 : 1;
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                Playlist loaded = Audio476315_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the manager loaded, so a reload never
                    // changes shuffle or repeat.
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager after it takes the
                    // merged index and modes.
                    savePlaylist();
                    if (giveToService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlayerControls();
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinkAnimator != null) blinkAnimator.start();
                    }
                }
                return;
            }
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is expanded from the resources.
                expandPlaylist();
                return;
            }
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int giveToService = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))) ? 0 : 1;
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                Playlist loaded = Audio476315_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    // Same steps as the loaded case but without saving, since the manager was
                    // asked to save after expanding. The refresh animation stops in any case.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (giveToService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS");
                if (status == null) return;
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // stops the refresh animation; saving and loading errors change nothing here.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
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
            if (!"com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


}
