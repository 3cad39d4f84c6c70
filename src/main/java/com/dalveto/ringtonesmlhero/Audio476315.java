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
    int themeIndex = -1;

    //Broadcast receiver for receiving status updates from the playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Tasks
    private CacheUpdateTask cacheTask;
    private AudioCacheApi cacheApi;

    // Services
    private AudioService audioService;
    /**
     * serviceBound is set once connected. bindRequested covers the time between bindService and
     * the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    //Broadcast receiver for receiving status updates from the player service
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;

    private boolean autoPlayOnStart;
    /**
     * -1 means no track requested.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    private Playlist playlist;
    protected RecyclerView recyclerView;

    private PlayerType podcastMode = PlayerType.STREAM;

    // Menu
    private boolean shareActionVisible = true;

    private boolean needRefreshAction;
    /**
     * True when the refresh animation was asked for before the menu item existed.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Track Info stuff
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    AudioItem pendingTrackInfoItem;
    MetadataLoadTask currentTask;
    volatile String lastBadHtml;

    /**
     * -1 in both fields means no ringtone action is waiting for a permission.
     */
    private int pendingActionType = -1;
    private int pendingTrackIndex = -1;

    // Player interface
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * 0xDF alpha is 223 of 255, about 87% opacity.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private Toast toast = null;

    /**
     * Runs once the player service binds. If the service has no playlist or an empty one, ours is
     * given to it. If it already plays the same playlist, the service's instance is adopted so
     * both sides share one current index and player state. A different playlist in the service is
     * left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // The binder holds a reference that may already be cleared. The null checks that
            // follow cover that case, and refreshPlayerControls copes with a null service.
            Audio476315.this.audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceReference.get();
            Audio476315.this.serviceBound = true;
            Audio476315.this.refreshPlayerControls();
            if (Audio476315.this.audioService != null && Audio476315.this.isPlayingPlaylist()
                    && Audio476315.this.audioService.getState() == AudioService.State.Paused) {
                if (Audio476315.this.blinkAnimator != null) Audio476315.this.blinkAnimator.start();
            }
            if (Audio476315.this.playlist != null && Audio476315.this.audioService != null) {
                Playlist playlist = Audio476315.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio476315.this.audioService.setPlaylist(Audio476315.this.playlist);
                    Audio476315.this.audioService.pendingSeekPosition = 0;
                    Audio476315.this.audioService.setResumeEnabled(false);
                } else {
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
                if (Audio476315.this.autoPlayTrack >= 0) {
                    if (idle) Audio476315.this.playTrack(Audio476315.this.autoPlayTrack);
                    Audio476315.this.autoPlayTrack = -1;
                    Audio476315.this.autoPlayOnStart = false;
                } else if (Audio476315.this.autoPlayOnStart) {
                    if (idle) Audio476315.this.playTrack(0);
                    Audio476315.this.autoPlayOnStart = false;
                }
            }
            Audio476315.this.updateShuffleIcon(Audio476315.this.getShuffleMode());
            Audio476315.this.updateRepeatIcon(Audio476315.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            Audio476315.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            Audio476315.this.cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceReference.get();
            Audio476315.this.cacheServiceBound = true;
            Audio476315.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio476315.this.cacheService.requestMergeAndDelete("Audio476315_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            Audio476315.this.cacheServiceBound = false;
            Audio476315.this.cacheApi = null;
        }
    };

    // Toggles the current time view on each tick while playback is paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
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

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio476315.this.audioService != null) {
                if (Audio476315.this.seekBar != null) {
                    int i = Audio476315.this.audioService.getCurrentPosition();
                    if (i != -1) {
                        Audio476315.this.seekBar.setProgress(i);
                        Audio476315.this.setCurrentTime(TimeFormatter.format(i));
                    } else {
                        Audio476315.this.seekBar.setProgress(i);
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
     * Builds the text fields read by the track info dialog. A non-empty result appends its details
     * after a blank line: title "Song" with details "Live" gives "Song", a blank line, then
     * "Live". The status line reads online for any status other than 0. A null or empty result
     * leaves only the title, and the stream block stays "".
     */
    private void populateTrackInfo(AudioItem paramAudioItem, ChoiceResult paramChoiceResult) {
        if (paramChoiceResult != null && paramChoiceResult != ChoiceResult.empty()) {
            String str1 = System.getProperty("line.separator");
            if (paramChoiceResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = paramAudioItem.title + str1 + str1 + paramChoiceResult.getSongTitle();
            } else {
                this.trackInfoTitle = paramAudioItem.title;
            }
            String str2 = "";
            str2 = str2 + getString(paramChoiceResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            str2 = str2 + str1;
            str2 = str2 + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramChoiceResult.currentListeners), Integer.valueOf(paramChoiceResult.uniqueListeners) });
            str2 = str2 + str1;
            str2 = str2 + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramChoiceResult.peakListeners) });
            str2 = str2 + str1;
            str2 = str2 + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramChoiceResult.maxListeners) });
            str2 = str2 + str1;
            this.trackInfoShoutcast = (str2 + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramChoiceResult.bitrate) }));
        } else {
            this.trackInfoTitle = paramAudioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows for every
        // track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = paramAudioItem.description;
    }

    /**
     * Re-finds the seek bar on each call because onStop drops the reference. Controls are live
     * only while the service is playing this activity's playlist. Otherwise they show the no-track
     * state and the list is redrawn.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlayingPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the label only when there is no label yet, no
                    // status text, or the "no track" text. An error or now-playing message set by
                    // the receiver therefore survives a refresh.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int i = this.audioService.getCurrentPosition();
                    String str = "";
                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        str = TimeFormatter.format(i);
                    } else {
                        this.seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTime(str);
                    int j = this.audioService.getDuration();
                    if (j != -1)
                        str = TimeFormatter.format(j);
                    else {
                        str = "0:00";
                    }
                    setTotalTime(str);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                        // Only user drags seek, so progress updates from the timer do not feed
                        // back into the player. Seeking goes to the service only when it is
                        // playing this playlist; otherwise only the time label moves.
                        if ((paramBoolean) && (Audio476315.this.audioService != null)) {
                            if (Audio476315.this.isPlayingPlaylist())
                                Audio476315.this.audioService.seekTo(paramInt);
                            Audio476315.this.setCurrentTime(TimeFormatter.format(paramInt));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramSeekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item. Title "A" with artist "B" and year "C" gives "A (B, C)";
     * with only album "D" it gives "A (D)". A remote item then gets a space and its uri. With an
     * empty title the uri alone is used. A null item formats the string with "".
     */
    private String getNowPlayingText(AudioItem paramAudioItem) {
        String str1 = "";
        if (paramAudioItem != null) {
            String str2 = paramAudioItem.title;
            if ((str2 != null) && (str2.length() > 0)) {
                String str3 = paramAudioItem.artist;
                String str4 = paramAudioItem.album;
                String str5 = paramAudioItem.year;
                boolean bool1 = (str3 != null) && (str3.length() > 0);
                boolean bool2 = (str4 != null) && (str4.length() > 0);
                boolean bool3 = (str5 != null) && (str5.length() > 0);
                if ((bool1) || (bool2) || (bool3)) {
                    str2 = str2 + " (";
                    if (bool1) {
                        str2 = str2 + str3;
                        if (bool2) {
                            str2 = str2 + ", " + str4;
                            if (bool3) {
                                str2 = str2 + ", " + str5;
                            }
                        } else {
                            if (bool3) {
                                str2 = str2 + ", " + str5;
                            }
                        }
                    } else {
                        if (bool2) {
                            str2 = str2 + str4;
                            if (bool3) {
                                str2 = str2 + ", " + str5;
                            }
                        } else {
                            if (bool3) {
                                str2 = str2 + str5;
                            }
                        }
                    }
                    str2 = str2 + ")";
                }
                str1 = paramAudioItem.isRemote() ? (str2.length() > 0 ? new StringBuilder().append(str2).append(" ").toString() : str2) + paramAudioItem.uri : str2;
            } else if ((paramAudioItem.uri != null) && (paramAudioItem.uri.length() > 0)) {
                str1 = paramAudioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] { str1 });
    }

    private void updatePlayPauseButtons(boolean paramBoolean) {
        // The pause button counts as active only when the service plays this activity's playlist.
        // Exactly one of play and pause is visible.
        boolean bool = (paramBoolean) && (isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (bool)
                this.playButton.setVisibility(View.GONE);
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (bool)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every receiver and control update is gated on this. The service may be playing a playlist
     * from another screen, and those updates must not show here.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private void setTrackTitle(String paramString) {
        this.statusText = paramString;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(paramString);
    }

    private void setCurrentTime(String paramString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(paramString);
    }

    private void setTotalTime(String paramString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(paramString);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode paramPlaylistMode) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (paramPlaylistMode) {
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

    private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (paramRepeatMode) {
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
     * Our playlist is reshuffled on every switch to SHUFFLE. The service's copy is reshuffled
     * separately only when it does not hold the same tracks as ours. The mode is stored by enum
     * name under PLAYLIST_MODE, and commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode paramPlaylistMode, String paramString) {
        Playlist localPlaylist1 = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = paramPlaylistMode;
            if (paramPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            localPlaylist1 = this.audioService.getPlaylist();
        }
        if (localPlaylist1 != null) {
            localPlaylist1.shuffleMode = paramPlaylistMode;
            if ((paramPlaylistMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist1.hasSameOrder(this.playlist)))) {
                localPlaylist1.shuffle();
            }
        }
        updateShuffleIcon(paramPlaylistMode);
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
        }
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", paramPlaylistMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    /**
     * The service is updated before our playlist, then the icon, and the mode is stored under
     * REPEAT_MODE by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(paramRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = paramRepeatMode;
        }
        updateRepeatIcon(paramRepeatMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    private void startBlinking() {
        if ((this.blinkAnimator != null) && (this.currentTimeView != null)) {
            this.blinkAnimator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting a ringtone, notification or alarm sound needs external storage in the "mounted"
     * state and a valid index. Live streams are refused. Ringtone type 1 is also refused on
     * devices without phone service.
     */
    private void startSetRingtoneService(int paramInt1, int paramInt2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem localAudioItem = null;
                if (this.playlist.isValidIndex(paramInt1)) {
                    localAudioItem = this.playlist.getItem(paramInt1);
                }
                if (localAudioItem != null) {
                    if (localAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getMediaTypeName(paramInt2) }), 1).show();
                    } else if ((!hasPhoneService()) && (paramInt2 == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                        localIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        localIntent.putExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", paramInt2);
                        startService(localIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getMediaTypeName(paramInt2) }), 1).show();
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio476315_activity_title);

        // The stub is inflated before the button lookups below, because the play, pause, prev,
        // next, shuffle and repeat views live in the inflated layout. -1 is View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            localViewStub.setInflatedId(-1);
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
        ImageButton localImageButton1 = (ImageButton) findViewById(R.id.prev);
        if (localImageButton1 != null) {
            localImageButton1.setOnClickListener(this);
        }
        ImageButton localImageButton2 = (ImageButton) findViewById(R.id.next);
        if (localImageButton2 != null) {
            localImageButton2.setOnClickListener(this);
        }
        ImageButton localImageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton3 != null) {
            localImageButton3.setOnClickListener(this);
        }
        ImageButton localImageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (localImageButton4 != null) {
            localImageButton4.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeIndex == -1) {
            this.themeIndex = StringResolver.getDefaultIndex(this);
        }

        boolean bool1 = false;
        boolean gettingTrackInfo;
        // A saved pending track info item also counts as getting track info, which selects the
        // zero maximum age for the playlist load further down.
        if (paramBundle != null) {
            gettingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = paramBundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
            this.trackInfoYear = paramBundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);

            this.statusText = paramBundle.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.refreshAnimating = paramBundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent localIntent = getIntent();
        boolean fromNotification;
        if (localIntent != null) {
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = localIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play happens only on a fresh launch that did not come from the notification. bool1
        // is always false, so every other case disables it.
        this.autoPlayOnStart = ((paramBundle == null) && (!fromNotification)) ? true : bool1;

        // When no playlist load is in progress, an expandable playlist is loaded from storage with
        // a maximum age of 86400000 ms (24 hours). A track info dialog being shown or fetched
        // passes an age of 0 instead. A non-expandable playlist is built here directly from the
        // resource arrays.
        if (!Audio476315_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio476315_track_types, R.array.Audio476315_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
                // This storage key must match the one in expandPlaylist so both paths build the
                // same playlist identity.
                localPlaylistExpander.resourcePath = "Audio476315/playlist_906711_714185_476315";
                Playlist.PlaylistExpander resourceExpander = localPlaylistExpander.withResources(this,
                        R.array.Audio476315_track_files,
                        R.array.Audio476315_track_titles,
                        R.array.Audio476315_track_descriptions,
                        R.array.Audio476315_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example across a rotation. Only the flags are
            // recomputed, on a fresh start, and the playlist arrives later through
            // PlaylistManagerReceiver.
            if (paramBundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio476315_track_types, R.array.Audio476315_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio476315_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (localDisplay != null) {
            this.lastRotation = localDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The playlist's current index is moved even when playback cannot start. The service gets our
     * playlist only if the adapter has an item at that index and a service exists. trackTitleView
     * is cleared so the next title update finds the view again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", index);
            startService(playIntent);
            this.trackTitleView = null;
            // Not bound yet: bind and return. onServiceConnected then refreshes the controls. 1 is
            // Context.BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, 1);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * The adapter is created once and later only given the new playlist. The saved list position
     * is restored from the activity-private preferences written by savePlaybackPosition.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio476315));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts current playback. autoPlayTrack and
                // autoPlayOnStart are cleared either way.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                boolean bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool))) {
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
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Without the menu item the request is only remembered in refreshAnimating and replayed in
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
            return;
        }
        // Menu item not ready yet; start once the options menu is created
        this.refreshAnimating = true;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int paramInt) {
        if (paramInt < 0)
            return;
        playTrack(paramInt);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist goes to the manager through the static setter, because the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.action.SAVE", null, this, Audio476315_PlaylistManager.class);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", "Audio476315_playlist.json");
        Audio476315_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(localIntent);
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.action.LOAD", null, this, Audio476315_PlaylistManager.class);
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.FILENAME", "Audio476315_playlist.json");
        localIntent.putExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(localIntent);
    }

    /**
     * The expander's storage key and modes must match those used in onCreate. The manager is told
     * to save after expanding, which is why the PLAYLIST_EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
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
     * 4. A first result of 0 is PERMISSION_GRANTED. The pending action is cleared after every
     * result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString, int[] paramArrayOfInt) {
        switch (requestCode) {
            case 1:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    startSetRingtoneService(this.pendingTrackIndex, 1);
                break;
            case 2:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    startSetRingtoneService(this.pendingTrackIndex, 2);
                break;
            case 3:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    startSetRingtoneService(this.pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, paramArrayOfString, paramArrayOfInt);
                break;
        }
        this.pendingActionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One Toast is reused so rapid taps replace its text rather than queue up. 0 is LENGTH_SHORT.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Enum valueOf throws IllegalArgumentException for an unknown stored name and never returns
     * null. The fallbacks below therefore run only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localObject = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            String str = localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            localObject = Playlist.RepeatMode.valueOf(str);
        }
        if (localObject == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            localObject = Playlist.RepeatMode.OFF;
        }
        return localObject;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode localObject = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            String str = localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            localObject = Playlist.ShuffleMode.valueOf(str);
        }
        if (localObject == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            localObject = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return localObject;
    }

    /**
     * Playback modes live in this named file, kept apart from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalveto.ringtonesmlhero.AudioActivity", 0);
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS. refreshMenuItem is kept only when a refresh action is needed. An
     * animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
        if (this.shareActionVisible) {
            MenuItem localMenuItem = paramMenu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(2);
                localMenuItem.setShowAsAction(2);
                localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            paramMenu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
            if (this.refreshAnimating)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            paramMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown while
     * metadata loads. Each optional section is a heading, a separator line and a text view. All
     * three are shown or hidden together, depending on whether the text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
        super.onPrepareDialog(paramInt, paramDialog);
        TextView localTextView;
        View localObject1;
        View localObject2;
        switch (paramInt) {
            case 2:
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (localTextView != null) {
                        String str = this.trackInfoTitle;
                        if ((str == null) || (str.length() <= 0))
                            str = getString(R.string.track_has_no_title);
                        localTextView.setText(str);
                    }
                    localObject1 = this.trackInfoView.findViewById(R.id.artist_heading);
                    localObject2 = this.trackInfoView.findViewById(R.id.artist_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.VISIBLE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoArtist);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.GONE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    localObject1 = this.trackInfoView.findViewById(R.id.album_heading);
                    localObject2 = this.trackInfoView.findViewById(R.id.album_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.VISIBLE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoAlbum);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.GONE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    localObject1 = this.trackInfoView.findViewById(R.id.year_heading);
                    localObject2 = this.trackInfoView.findViewById(R.id.year_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.VISIBLE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoYear);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.GONE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    localObject1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    localObject2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.VISIBLE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoShoutcast);
                            localTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.GONE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                    localObject1 = this.trackInfoView.findViewById(R.id.description_heading);
                    localObject2 = this.trackInfoView.findViewById(R.id.description_line);
                    localTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (localObject1 != null)
                            localObject1.setVisibility(View.VISIBLE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.VISIBLE);
                        if (localTextView != null) {
                            localTextView.setText(this.trackInfoDescription);
                            localTextView.setVisibility(View.VISIBLE);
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
                        if (localObject1 != null)
                            localObject1.setVisibility(View.GONE);
                        if (localObject2 != null)
                            localObject2.setVisibility(View.GONE);
                        if (localTextView != null) {
                            localTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog is what starts the metadata load. Each branch records
            // the running task in currentTask so cancelling the dialog or destroying the activity
            // can stop it.
            case 3:
                final AudioItem localObject = this.pendingTrackInfoItem;
                if (localObject != null) {
                    // A live stream is queried only when its uri differs from lastBadHtml.
                    // Otherwise the info dialog opens at once with an empty result, which shows
                    // just the title and description.
                    if (localObject.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(localObject.uri)) {
                            this.pendingTrackInfoItem = localObject;
                            MetadataFetchTask.Listener shoutcastCallback = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ChoiceResult result) {
                                    if (result == null) {
                                        Audio476315.this.lastBadHtml = localObject.uri;
                                    }
                                    Audio476315.this.showTrackInfo(localObject, result);
                                }
                            };
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastCallback);
                            this.currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { localObject.uri });
                            return;
                        }
                        showTrackInfo(localObject, ChoiceResult.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = localObject;
                    MetadataLoadTask.Listener metadataCallback = new MetadataLoadTask.Listener() {
                        @Override
                        public void onMetadataLoaded(String title, String album, String artist, String year) {
                            Audio476315.this.showTrackInfo(localObject, ChoiceResult.empty());
                        }
                    };
                    if (localObject.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        this.currentTask = assetTask;
                        try {
                            String fileName = localObject.uri;
                            // The list may still be loading when a restart shows this dialog again.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Asset paths are resolved under the playlist folder when one is set.
                            // For example, folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                            // null or "" folder uses the file name as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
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
                    RemoteStreamInfoTask remoteTask = new RemoteStreamInfoTask(metadataCallback);
                    this.currentTask = remoteTask;
                    remoteTask.execute(new String[] { localObject.uri });
                    return;
                }
                // Reached when no item is pending, for example after a restore with nothing to
                // fetch, so the empty progress dialog is removed.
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

    /**
     * Dialog 2 clears showingTrackInfo on OK and on cancel, so a later rotation does not reopen
     * it. Dialog 3 cancels the running metadata task when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int paramInt) {
        switch (paramInt) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        Audio476315.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        Audio476315.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is cleared if the task has already finished and reset
                        // currentTask.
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
                return super.onCreateDialog(paramInt);
        }
    }

    private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * A null uri counts as not different.
     */
    private boolean isDifferentFromLastHtml(String paramString) {
        return (paramString != null) && (!paramString.equals(this.lastBadHtml));
    }

    /**
     * Item ids carry the row position. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share, matching onContextItemSelected. Ringtone is offered only with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem localAudioItem = playlist.getItem(position);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds a playlist that is neither our old one nor the new one, it returns early and
     * the service keeps playing its own list untouched. If the service holds the new list, which
     * differs from ours, the current index is carried over.
     */
    private void mergePlaylist(Playlist paramPlaylist) {
        if ((this.audioService != null) && (paramPlaylist != null)) {
            Playlist localPlaylist = this.audioService.getPlaylist();
            if (localPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!localPlaylist.isSamePlaylist(this.playlist)) {
                    if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item
                    // being played. Otherwise the item is looked up in the new playlist, first by
                    // item and then by its uri. If both lookups miss, k stays -1 and the current
                    // index is left unchanged.
                    int k = localPlaylist.getCurrentIndex();
                    if ((k == -1) || (!AudioItem.isSameItem(localPlaylist.getItem(k), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            k = paramPlaylist.indexOf(currentItem);
                            if (k == -1)
                                k = paramPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            k = -1;
                        }
                    }
                    if (paramPlaylist.isValidIndex(k))
                        paramPlaylist.setCurrentIndex(k);
                }
                // The player state is copied on every path past the early return, so the new
                // playlist reports the same state as the service.
                paramPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(paramPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Play resumes at the playlist's current index, or 0 with no playlist. Prev and next drive the
     * service only when it plays this playlist; otherwise they move our cursor and redraw the
     * list.
     */
    @Override
    public void onClick(View nowPlayingPopup) {
        if (nowPlayingPopup != null) {
            int i = nowPlayingPopup.getId();
            if (i == R.id.play) {
                if (audioService != null) {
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
                    Intent pauseintent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseintent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent stopintent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopintent);
                }
            } else if (i == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent previntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(previntent);
                } else {
                    if (playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextintent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextintent);
                } else {
                    if (playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                }
            } else if (i == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch (localRepeatMode) {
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

    /**
     * Item ids are playlist positions and group ids select the action. An id of -1 is not one of
     * ours and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Group 6 opens the progress dialog, whose preparation starts the metadata load for
        // pendingTrackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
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
            // Ringtone, notification and alarm need permission to write system settings first.
            // Without it, a dialog leads to the system screen and the action resumes in
            // onActivityResult.
            case 1:
                if (this.ringtoneMenuEnabled) {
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
                        AudioItem localAudioItem1 = this.playlist.getItem(itemId);
                        if (localAudioItem1 != null) {
                            String str1 = getNowPlayingText(localAudioItem1);
                            if (str1.length() == 0) {
                                str1 = getString(R.string.listening_to, new Object[] { StringResolver.resolve(this, this.themeIndex) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", str1);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and then plays it. The play intent and the playlist-load intent
            // are wrapped in PendingIntents with separate request codes from RequestCodes.next().
            // PendingIntents that share a request code and an equal intent resolve to the same
            // token and would overwrite each other.
            case 11:
                if (playlist != null) {
                    AudioItem localAudioItem8 = playlist.getItem(itemId);
                    if ((localAudioItem8 != null) && (localAudioItem8.isCacheable()) && (!localAudioItem8.type.isLiveStream())) {
                        int requestCode = NotificationIdGenerator.next();
                        Playlist localPlaylist2 = playlist;
                        String str5 = localAudioItem8.title;
                        Intent localIntent6 = new Intent("com.dalveto.ringtonesmlhero.audio.action.PLAY", null, this, AudioService.class);
                        localIntent6.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", itemId);
                        localIntent6.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                        if (localPlaylist2 != null) localIntent6.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID", localPlaylist2.id);
                        localIntent6.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX", Audio476315_PlaylistManager.getActionPrefix());
                        if ((str5 != null) && (!str5.isEmpty())) localIntent6.putExtra("com.dalveto.ringtonesmlhero.extra.TITLE", str5);
                        Intent localIntent7 = Audio476315_PlaylistManager.loadIntent(this, "Audio476315_playlist.json");
                        localIntent6.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), localIntent7, 0));
                        PendingIntent localPendingIntent4 = PendingIntent.getService(this, requestCode, localIntent6, 0);
                        if (localPendingIntent4 != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the auto-play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(localAudioItem8.uri, false, true, localPendingIntent4);
                            } else {
                                Intent localIntent8 = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                localIntent8.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", localAudioItem8.uri);
                                localIntent8.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", true);
                                localIntent8.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT", localPendingIntent4);
                                startService(localIntent8);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
                break;
            // Same download without auto-play. The bound service is used when available, else an
            // intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem localAudioItem6 = this.playlist.getItem(itemId);
                    if ((localAudioItem6 != null) && (localAudioItem6.isCacheable()) && (!localAudioItem6.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(localAudioItem6.uri);
                            break;
                        }
                        Intent localIntent4 = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        localIntent4.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", localAudioItem6.uri);
                        localIntent4.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                        startService(localIntent4);
                    }
                }
                break;
            case 13:
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem localAudioItem5 = this.playlist.getItem(itemId);
                    if (localAudioItem5 != null) {
                        this.cacheService.cancelDownload(localAudioItem5.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so a row for another track cannot pause the playing one.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    Intent localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(localIntent2);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    Intent localIntent1 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent1);
                }
                break;
            // Restarting the current track seeks to 0 and resets its stored progress. For any
            // other track only the stored progress is reset, and only when the cache service is
            // bound. The list is redrawn only if something changed.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean flag = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.pendingSeekPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        flag = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        flag = true;
                    }
                    if (flag) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem localAudioItem7 = playlist.getItem(itemId);
                    if (localAudioItem7 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(localAudioItem7.uri);
                            break;
                        }
                        Intent localIntent5 = new Intent("com.dalveto.ringtonesmlhero.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        localIntent5.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", localAudioItem7.uri);
                        startService(localIntent5);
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
     * 1, 2 and 4. A non-zero check means WRITE_EXTERNAL_STORAGE is not granted.
     */
    private void setMediaWithPermission(int mediaType, int trackIndex) {
        this.pendingActionType = mediaType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Any answer other than a
                        // positive one clears the pending action.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio476315.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingActionType);
                                return;
                            case -2:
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
        // The alarm menu type 3 becomes service type 4; getMediaTypeName accepts only 1, 2 and 4.
        // When permission is already held, the pending fields are cleared here because no callback
        // follows.
        switch (mediaType) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
        }
        this.pendingActionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only service types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + mediaType);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50. The chosen
     * action and track wait in the pending fields until onActivityResult.
     */
    private void requestWriteSettingsPermission(int typeId, int trackIndex) {
        this.pendingActionType = typeId;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.dalveto.ringtonesmlhero"));
                        startActivityForResult(localIntent, 50);
                        return;
                    case -2:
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

    /**
     * On return from the settings screen the stored action is retried, which may still ask for
     * storage permission. Without the grant, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingActionType != -1) && (this.pendingTrackIndex != -1))
                    setMediaWithPermission(this.pendingActionType, this.pendingTrackIndex);
            } else {
                this.pendingActionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refresh saves the list position before expanding. The shuffle entries leave consumed false,
     * so the superclass still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean consumed = false;
        switch (paramMenuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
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
                // Sharing prefers the track loaded in the service and appends the uri for remote
                // items. Without a loaded track it uses the playlist's current item, and with
                // nothing at all the app name.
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
                    shareMessage = getString(R.string.listening_to, new Object[]{StringResolver.resolve(this, this.themeIndex)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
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
            boolean success = super.onOptionsItemSelected(paramMenuItem);
            if (success) {
                consumed = true;
            } else {
                consumed = false;
            }
        }
        return consumed;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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

    /**
     * Only expandable playlists are reloaded. An EXPANDED status expands again, and SAVED reloads
     * with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reloadAds();
            PlaylistStatus status = Audio476315_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * -1 means no swatch color; the text color is still applied through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(j);
    }

    /**
     * -1 derives the active color from the toolbar theme's text color. The inactive color is that
     * theme's secondary text color, or the active color when no theme is set. Shuffle and repeat
     * start in the inactive color until their update methods recolor them.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int i1 = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (i1 != 0) {
                i = ThemeUtils.getContrastingColor(ThemeUtils.getPrimaryColor(this, i1));
                activeColor = i;
            }
        } else {
            activeColor = i;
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

    /**
     * bindRequested stops a second bind while the first is pending. Receivers are registered on
     * the local broadcast manager only when absent and are dropped in onStop. The final refresh
     * shows the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent localIntent = new Intent("com.dalveto.ringtonesmlhero.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
            bindService(localIntent, this.playerConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter localIntentFilter1 = new IntentFilter("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED");
            localIntentFilter1.addAction("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter1.addAction("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED");
            localIntentFilter1.addAction("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED");
            localIntentFilter1.addAction("com.dalveto.ringtonesmlhero.broadcast.ERROR");
            localIntentFilter1.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, localIntentFilter1);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter localIntentFilter2 = new IntentFilter("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET");
            localIntentFilter2.addAction("com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR");
            localIntentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter localIntentFilter3 = new IntentFilter("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter3.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter3.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter3.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter3.addAction("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.ERROR");
            localIntentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
            }
        }
        refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running. Unbinding resets both bind
     * flags so onStart binds again. Cached views are dropped so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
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
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The metadata task is cancelled so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * These keys must match those read in onCreate, including "LastBad7Html" exactly. The scroll
     * offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        state.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the player state and
     * current track.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(0);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    if (this.playlist != null) {
                        localEditor.putString("playerState", this.playlist.playerState.name());
                        localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name.
     */
    private static boolean isCachedFile(Audio476315 activity, String paramString) {
        boolean bool = false;
        if ((activity.cacheService != null) && (paramString != null) && (paramString.length() > 0))
            bool = new File(activity.cacheService.getCachePath(paramString)).exists();
        return bool;
    }

    /**
     * 0 is PHONE_TYPE_NONE. A missing telephony manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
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

    /**
     * Called from the metadata callbacks. All UI work is posted to the handler. The order matters:
     * the progress dialog is removed and the fields are filled before dialog 2 is shown, because
     * onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem anonRunnable19, final ChoiceResult result) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(anonRunnable19, result);
                    // A new track starts its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(anonRunnable19.uri);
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

    /**
     * Marks the instance as retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the cache service's per-track flags back in line with what is on disk and with what
     * the player is doing. The loop checks isCancelled on every item, so cancelling stops it
     * between tracks. The Boolean result tells onPostExecute whether any row needs redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio476315 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if ((localPlaylist != null) && (activity.cacheService != null)) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int m = 0; (m < count) && (!isCancelled()); m++) {
                        AudioItem localAudioItem = activity.playlist.getItem(m);
                        if (localAudioItem != null) {
                            String str = localAudioItem.uri;
                            boolean isCurrent = localAudioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(str)) {
                                CacheItem localCacheItem1 = activity.cacheService.getCacheItem(str);
                                if (localCacheItem1.downloaded) {
                                    // A track marked downloaded loses the mark when caching is off
                                    // or its file no longer exists in the cache path.
                                    if (!(isCacheEnabled && Audio476315.isCachedFile(activity, localCacheItem1.fileName))) {
                                        activity.cacheService.setItemDownloaded(str, false);
                                        changed = true;
                                    }
                                } else if (localCacheItem1.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (isCacheEnabled && Audio476315.isCachedFile(activity, localCacheItem1.fileName)) {
                                        activity.cacheService.setItemDownloaded(str, true);
                                    } else {
                                        activity.cacheService.setItemState(str, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus localState = localCacheItem1.status;
                                // With auto-download on, queued tracks start downloading, except
                                // unplayable items and live streams. Tracks left in PLAYING or
                                // STREAMING that are not the service's current item are reset to
                                // STOPPED.
                                if ((autoDownload) && (localState == CacheItem.CacheItemStatus.QUEUED)) {
                                    if ((localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(localAudioItem.uri);
                                    }
                                } else if (((localState == CacheItem.CacheItemStatus.PLAYING) || (localState == CacheItem.CacheItemStatus.STREAMING)) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(str, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playlist being played gets STREAMING,
                            // PLAYING or PAUSED from the service. A stopped service leaves the
                            // item's state as it was.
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
                                activity.cacheService.setItemState(str, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only the downloaded flags and file checks are
                    // reconciled; play states are not touched.
                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && (!isCancelled()); j++) {
                        AudioItem localAudioItem = activity.playlist.getItem(j);
                        if (localAudioItem != null) {
                            String str = localAudioItem.uri;
                            if (activity.cacheService.isTracked(str)) {
                                CacheItem localCacheItem = activity.cacheService.getCacheItem(str);
                                if (localCacheItem.downloaded) {
                                    if (isCacheEnabled && Audio476315.isCachedFile(activity, localCacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(str, false);
                                } else {
                                    if (localCacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && Audio476315.isCachedFile(activity, localCacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(str, true);
                                    } else {
                                        activity.cacheService.setItemState(str, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localAudioCacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean localBoolean = (Boolean) paramObject;
            if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays a different playlist. The STATE extra goes
     * through enum valueOf, so it must name an AudioService.State.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str1 = paramIntent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED".equals(str1)) {
                String str2 = paramIntent.getStringExtra("com.dalveto.ringtonesmlhero.extra.STATE");
                paramIntent.getIntExtra("com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(str2)) {
                    // Preparing shows the pause button and resets the time before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) blinkAnimator.start();
                        break;
                    // A stop clears the title unless it already shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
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
            if ("com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED".equals(str1)) {
                if (seekBar == null) {
                    return;
                }
                int j = paramIntent.getIntExtra("com.dalveto.ringtonesmlhero.extra.SEEK_POSITION", 0);
                seekBar.setProgress(j);
                setCurrentTime(TimeFormatter.format(j));
                return;
            }
            // Empty text shows "no track". While stopped, new text is blanked unless the label
            // shows "no track".
            if ("com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
                String str3 = paramIntent.getStringExtra("com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT");
                if ((str3 != null) && (str3.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        str3 = "";
                    }
                } else {
                    str3 = getString(R.string.no_track);
                }
                setTrackTitle(str3);
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED".equals(str1)) {
                return;
            }
            if ("com.dalveto.ringtonesmlhero.broadcast.ERROR".equals(str1)) {
                String str4 = paramIntent.getStringExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE");
                if (str4 == null) return;
                setTrackTitle(str4);
            }
        }
    }

    /**
     * Loaded and expanded playlists take the stored repeat and shuffle modes before being merged
     * into the service and shown. Only the loaded case saves the playlist again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str1 = paramIntent.getAction();
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist. It is 1 when no service is bound or the service holds no playlist or
                // our old one. In those cases the service is handed the new playlist below even if
                // the merge left it alone.
                int i = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))) ? 0 : 1;
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localPlaylistMode = getShuffleMode();
                Playlist localPlaylist1 = Audio476315_PlaylistManager.getLoadedPlaylist();
                if (localPlaylist1 != null) {
                    playlist = localPlaylist1;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localPlaylistMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (i != 0) {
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
            // Nothing stored, so the playlist is built again from resources.
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
                expandPlaylist();
                return;
            }
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1)) {
                int j = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))) ? 0 : 1;
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localPlaylistMode = getShuffleMode();
                Playlist localPlaylist2 = Audio476315_PlaylistManager.getLoadedPlaylist();
                if (localPlaylist2 != null) {
                    playlist = localPlaylist2;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localPlaylistMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (j != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) {
                return;
            }
            // Only an expansion error stops the refresh animation; save and load errors are
            // ignored. The status must name a PlaylistStatus.
            if ("com.dalveto.ringtonesmlhero.Audio476315.PlaylistManager.broadcast.ERROR".equals(str1)) {
                String str2 = paramIntent.getStringExtra("com.dalveto.ringtonesmlhero.PlaylistManager.extra.STATUS");
                if (str2 == null) return;
                PlaylistStatus localStatus = PlaylistStatus.valueOf(str2);
                switch (localStatus) {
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
        public void onReceive(Context paramContext, Intent paramIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str1 = paramIntent.getAction();
            if (!"com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET".equals(str1)) {
                "com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR".equals(str1);
            }
        }
    }


}
