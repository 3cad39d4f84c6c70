package com.dalveto.ringtonesmlhero;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player the screens bind to and drive with intents. It plays its playlist's current track
 * and reports its state in local broadcasts.
 */
public class AudioService extends Service {
    // TODO(issue 4): playback with MediaPlayer, the actions' handling, the notification and the broadcasts.

    /**
     * Sent by name in STATE_CHANGED; the screens parse it with valueOf.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public static final String ACTION_START = "com.dalveto.ringtonesmlhero.audio.action.START";
    public static final String ACTION_PLAY = "com.dalveto.ringtonesmlhero.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.dalveto.ringtonesmlhero.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.dalveto.ringtonesmlhero.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.dalveto.ringtonesmlhero.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.dalveto.ringtonesmlhero.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.dalveto.ringtonesmlhero.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.dalveto.ringtonesmlhero.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalveto.ringtonesmlhero.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.dalveto.ringtonesmlhero.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.dalveto.ringtonesmlhero.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.dalveto.ringtonesmlhero.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.dalveto.ringtonesmlhero.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.dalveto.ringtonesmlhero.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.dalveto.ringtonesmlhero.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE";

    /**
     * Where the next track starts, in ms. The screens reset it to 0 when they hand over a
     * playlist.
     */
    public int pendingSeekPosition;

    private State state = State.Stopped;
    private Playlist playlist;
    private boolean resumeEnabled;

    /**
     * Called by a playlist manager on its worker thread, before its LOADED broadcast.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by a playlist manager on its worker thread, before its EXPANDED broadcast, with the
     * seed the expansion started from.
     */
    public static void onPlaylistExpanded(Playlist base) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public State getState() {
        return state;
    }

    /**
     * May return null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes null too.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether playback resumes by itself after an interruption.
     */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /**
     * May return null.
     */
    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /**
     * The text shown for the current track; the no_track string when nothing is loaded.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (!isTrackLoaded() || (item == null) || (item.title == null) || (item.title.length() == 0)) {
            return getString(R.string.no_track);
        }
        return item.title;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while the current track plays from the network rather than from a file.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && (item != null) && item.isRemote();
    }

    /**
     * True when a track is ready, so its duration and position can be read.
     */
    public boolean isTrackLoaded() {
        return (state == State.Playing) || (state == State.Paused);
    }

    /**
     * In ms; -1 when unknown.
     */
    public int getDuration() {
        return -1;
    }

    /**
     * In ms; -1 when unknown.
     */
    public int getCurrentPosition() {
        return -1;
    }

    public void seekTo(int millis) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
