/*
 * Plays one track at a time from the playlist it holds, using a MediaPlayer created anew for each
 * track. Screens send PLAY, PAUSE, STOP, PREVIOUS and NEXT intents to onStartCommand. A PLAY for a
 * playlist the service does not hold is parked in pendingPlay while its load PendingIntent runs,
 * and resumes when a playlist manager calls onPlaylistLoaded. Every state change is mirrored into
 * the playlist's playerState and sent as STATE_CHANGED, while positionUpdater sends
 * POSITION_CHANGED each second during playback. Fields are touched on the main thread; the static
 * running reference lets the managers' worker-thread hooks reach the instance through a
 * main-thread post.
 */
package com.dalveto.ringtonesmlhero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player the screens bind to and drive with intents. It plays its playlist's current track
 * and reports its state in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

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

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /** POSITION_CHANGED goes out this often while playing. */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The created service, for the playlist managers' hooks; set and read on the main thread. */
    private static AudioService running;

    /**
     * Where the next track starts, in ms. The screens reset it to 0 when they hand over a
     * playlist.
     */
    public int pendingSeekPosition;

    /**
     * Main looper, so positionUpdater and the hook posts run on the same thread as onStartCommand
     * and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private int notificationId;
    /**
     * Changed only through setState, so the playlist and the broadcasts always follow it.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds, which may sit elsewhere in a list handed over since. */
    private AudioItem currentItem;
    /** The class name of the screen whose list was playing; the notification opens it. */
    private String sectionClassName;
    /**
     * Taken from each PLAY and echoed unchanged in every STATE_CHANGED; 0 when a PLAY omits it.
     */
    private int playerType;
    /** A PLAY for a playlist the service does not hold, waiting for its manager's LOAD. */
    private Intent pendingPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing, so pausing or stopping ends the loop on its
            // next run.
            if (isPlaying()) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by a playlist manager on its worker thread, before its LOADED broadcast. The running
     * service takes the list when it holds the same playlist, and plays a PLAY that waited for it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves off the manager's worker thread, so adopt sees fields that only the main
        // thread changes. If no service exists when the post runs, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.adopt(playlist);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread, before its EXPANDED broadcast, with the
     * expanded list. The running service takes it as it takes a loaded list.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points at this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIdGenerator.next();
        // Notification channels exist only from Android O; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // A later PLAY replaces one still waiting for its list.
            pendingPlay = null;
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is needed only when the PLAY names a playlist and how to load it, and that id
            // differs from the held list's. For example, holding "A", a PLAY for "B" is parked
            // while a PLAY for "A" plays at once.
            if ((playlistId != null) && (loadIntent != null)
                    && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The list comes back through onPlaylistLoaded.
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // With the sender cancelled nothing loads, so the parked PLAY is dropped and
                    // the request has no effect.
                    pendingPlay = null;
                }
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                handler.removeCallbacks(positionUpdater);
                // Leaves the notification shown but takes the service out of the foreground while
                // paused.
                stopForeground(false);
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The index before moving shows whether advance or previous changed anything,
                // since they update the playlist in place.
                int index = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // At an end of the list that does not wrap, nothing changes.
                if (playlist.getCurrentIndex() != index) {
                    startTrack(playlist.getCurrentItem());
                }
            }
        }
        // Not sticky: if the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or its current track for -1. TITLE, when given, finds
     * the track if the list has changed order since the index was taken. A paused track resumes.
     */
    private void play(Intent intent) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            // A list with no current track, index below 0, starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        AudioItem item = playlist.getItem(index);
        // For example, index 2 was taken before a reorder moved that title to 5; the title at 2
        // differs, so the loop finds 5. If no item has the title, the given index is kept.
        if ((title != null) && ((item == null) || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
            item = playlist.getItem(index);
        }
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // For the same track while not stopped, a Paused track resumes and a Preparing or Playing
        // one is left alone, so a repeated PLAY never restarts it.
        if ((state != State.Stopped) && ((item == currentItem) || item.isSameAs(currentItem))) {
            if (isPaused()) {
                startPlayer();
            }
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, so two players never hold resources at once.
        releasePlayer();
        currentItem = item;
        // The playlist id is used as the class name of the screen the notification opens.
        sectionClassName = playlist.id;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder: folder "tones" and uri "a.mp3" give
                // "tones/a.mp3", and an empty folder means the asset root.
                String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                // openFd needs the asset stored uncompressed; otherwise it throws IOException,
                // which goes to fail().
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player keeps its own copy of the descriptor, so it can be closed once
                // setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // currentItem already points at the failed item, so the error message names it.
            fail();
            return;
        }
        // Preparing and the new track are announced before prepareAsync, so the screens show them
        // even when preparation finishes quickly.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A seek requested for the next track is applied once, on its prepare, then cleared so
        // later tracks start at 0.
        if (pendingSeekPosition > 0) {
            mediaPlayer.seekTo(pendingSeekPosition);
            pendingSeekPosition = 0;
        }
        startPlayer();
    }

    private void startPlayer() {
        player.start();
        setState(State.Playing);
        // sectionClassName is always set here, because startTrack sets it before any player
        // exists; the screen is opened with fromNotification true.
        Intent open = new Intent().setClassName(this, sectionClassName).putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, notificationId, open, 0))
                .setOngoing(true)
                .build();
        // The same id each time, so starting again replaces the earlier notification instead of
        // adding one.
        startForeground(notificationId, notification);
        // Removing first keeps a resume from starting a second updater loop.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
    }

    /**
     * At the end of a track, ONE_TRACK plays it again, ALL_TRACKS wraps after the last one and OFF
     * stops there.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only OFF at the last index stops here; every other case leaves the choice of the next
        // track to advance.
        if ((playlist == null) || ((playlist.repeatMode == Playlist.RepeatMode.OFF)
                && (playlist.getCurrentIndex() >= playlist.size() - 1))) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
            startTrack(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is taken before stop clears currentItem.
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_loading_audio_file, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        setState(State.Stopped);
        broadcastNowPlayingText();
        // Ends the started state; the service stays alive while screens are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Takes a loaded list when it is the list this service holds, keeping the playing track
     * current, or the list a waiting PLAY asked for, and then plays that.
     */
    private void adopt(Playlist loaded) {
        // A waiting PLAY takes priority over a refresh of the held list, and the id check keeps a
        // late load of another list from being played.
        if ((pendingPlay != null) && (loaded.id != null)
                && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(loaded);
            play(intent);
        } else if (loaded.isSamePlaylist(playlist)) {
            // After a reload the playing track may sit at another index; indexOf finds it so the
            // current index follows it, and the new list takes over the live player state.
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            setPlaylist(loaded);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so the list adapter can draw the state without asking the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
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
     * Takes null too. The track playing goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        // Changes the held list only; the player and currentItem are untouched, and later setState
        // calls write playerState into whichever list is held then.
        this.playlist = playlist;
    }

    /**
     * The screens always pass false, and playback never resumes by itself.
     */
    public void setResumeEnabled(boolean enabled) {
    }

    /**
     * The track the player holds; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title; the no_track string when nothing is loaded.
     */
    public String getNowPlayingText() {
        if ((currentItem == null) || (currentItem.title == null) || (currentItem.title.length() == 0)) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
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
        return isPlaying() && (currentItem != null) && currentItem.isRemote();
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
        // Only Playing or Paused, since the player cannot report these while Preparing or after
        // release.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 when unknown.
     */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Ignored while Preparing or Stopped; pendingSeekPosition covers a seek wanted before
        // preparation.
        if (isTrackLoaded()) {
            player.seekTo(millis);
        }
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
