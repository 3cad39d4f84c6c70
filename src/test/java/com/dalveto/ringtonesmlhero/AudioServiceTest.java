/*
 * Runs AudioService under Robolectric through a ServiceRunner, which supplies the service and is
 * run after each startService. Each test checks play, pause, stop, next, end of track, load errors
 * and cross-playlist play. The checks go through the service's getters, the playlist's fields and
 * the local broadcasts the service sends. Every test gives the service the playlist section08
 * builds from the Audio476308 resource arrays. It then sends action intents carrying a track index
 * and advances the main looper clock with elapse, so playback time passes without real waiting.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; last keeps the final one of a given action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceRunner runner;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.dalveto.ringtonesmlhero.broadcast." + name);
        }
        // Lets broadcasts that carry the default category match the filter too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        runner = new ServiceRunner();
        service = runner.service;
        playlist = section08();
    }

    /**
     * Builds the playlist from four parallel resource arrays (files, titles, descriptions, types)
     * under the given resource path; its id is the Audio476308 class name, which the notification
     * test compares against.
     */
    private Playlist section08() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.resourcePath = "Audio476308/playlist_906711_714185_476308";
        builder.playlistId = Audio476308.class.getName();
        return builder.withResources(context, R.array.Audio476308_track_files, R.array.Audio476308_track_titles,
                R.array.Audio476308_track_descriptions, R.array.Audio476308_track_types).build();
    }

    /**
     * Actions that need no track pass -1; runner.run() then lets the started intent reach the
     * service before the caller checks anything.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", trackIndex);
        context.startService(intent);
        runner.run();
    }

    /**
     * Moves the main looper's clock forward and runs every task due by then, so timed playback
     * work proceeds at once.
     */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.dalveto.ringtonesmlhero.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra("com.dalveto.ringtonesmlhero.extra.STATE");
    }

    @Test
    public void playsTheChosenTrackInTheForeground() {
        // With no playlist set, the service reports the no-track text and a duration of -1.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals("Playing", lastState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(playlist.getItem(1).title,
                last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.dalveto.ringtonesmlhero.extra.NOW_PLAYING_TEXT"));
        // The duration comes from the runner's fixed DURATION, not from the track file.
        assertEquals(ServiceRunner.DURATION, service.getDuration());

        elapse(3000);
        assertTrue(service.getCurrentPosition() >= 3000);
        // The last POSITION_CHANGED need only show 2000, a looser bound than the position itself.
        assertTrue(last("POSITION_CHANGED").getIntExtra("com.dalveto.ringtonesmlhero.extra.SEEK_POSITION", 0) >= 2000);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(playlist.getItem(1).title, shadowOf(notification).getContentTitle());
        // The saved intent of the content PendingIntent shows which screen the notification opens
        // and with which extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio476308.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesIt() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        elapse(2000);
        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        int position = service.getCurrentPosition();
        elapse(2000);
        // While paused, two more seconds of clock leave the position where it was.
        assertEquals(position, service.getCurrentPosition());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stop clears the position to -1 and the now-playing text back to the no-track text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndTheEndOfATrackFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        // {repeat mode, index after NEXT on the last track, track that ends, index then (-1 = stopped)}
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 2, 1, 2},
                {Playlist.RepeatMode.OFF, 2, 2, -1},
                {Playlist.RepeatMode.ONE_TRACK, 2, 0, 0},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 2, 0},
        };
        // Traced: under OFF, NEXT on track 2 stays at 2, the end of track 1 moves to 2 and the end
        // of track 2 stops; ONE_TRACK keeps the ended track 0; ALL_TRACKS wraps both NEXT and the
        // end of track 2 to 0.
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(service.getPlayAction(), 2);
            send(service.getNextAction(), -1);
            assertEquals(c[0].toString(), c[1], playlist.getCurrentIndex());
            assertSame(playlist.getItem((Integer) c[1]), service.getCurrentItem());

            send(service.getPlayAction(), (Integer) c[2]);
            // Elapsing exactly DURATION reaches the end of the track just started.
            elapse(ServiceRunner.DURATION);
            if ((Integer) c[3] == -1) {
                assertTrue(service.isStopped());
            } else {
                assertTrue(c[0].toString(), service.isPlaying());
                assertSame(c[0].toString(), playlist.getItem((Integer) c[3]), service.getCurrentItem());
            }
            // Stopping between cases makes each case start from a stopped player.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
        // Points the playlist at a folder that does not exist, so opening track 0 fails.
        playlist.folder = "missing";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        assertEquals(context.getString(R.string.error_loading_audio_file, playlist.getItem(0).title),
                last("ERROR").getStringExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        playlist.id = Audio476308.class.getName();
        // Saves the playlist as JSON under the file name the load intent below asks the manager to
        // read.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio476308_playlist.json");
        Intent play = new Intent("com.dalveto.ringtonesmlhero.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.dalveto.ringtonesmlhero.extra.TRACK_INDEX", 2);
        play.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_MANAGER_PREFIX",
                Audio476308_PlaylistManager.getActionPrefix());
        play.putExtra("com.dalveto.ringtonesmlhero.extra.TITLE", playlist.getItem(2).title);
        play.putExtra("com.dalveto.ringtonesmlhero.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio476308_PlaylistManager.createLoadIntent(context, "Audio476308_playlist.json"), 0));
        context.startService(play);
        // others holds the started intents the runner does not hand to AudioService; here the
        // single load request for the manager.
        List<Intent> others = runner.run();

        // The service stays stopped until the other playlist has been loaded.
        assertTrue(service.isStopped());
        assertEquals(1, others.size());
        Audio476308_PlaylistManager manager =
                org.robolectric.Robolectric.buildService(Audio476308_PlaylistManager.class).create().get();
        // Hands the load request to a separately built manager directly, outside the runner.
        manager.onHandleIntent(others.get(0));
        // Running again lets the service act on what the manager produced, so it now plays track 2
        // of the loaded playlist.
        runner.run();

        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(playlist.getItem(2).uri, service.getCurrentItem().uri);
    }
}
