/*
 * Robolectric tests that drive the Audio476315 screen through SectionScreen and check what the
 * player service, the views, toasts, dialogs and started intents show afterwards. Each test opens
 * a fresh screen, acts on it with taps, clicks, menu options and row context actions, and reads
 * the results. The After method closes every screen, so no activity or playback state carries into
 * the next test. One test serves a status page from a local HTTP server to reach the live-stream
 * branch of the track info dialog. The helpers at the end read expected titles from the screen's
 * resource arrays and check the extras of SetRingtoneService intents.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the Audio476315 screen, each used as from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476315Test {
    /**
     * The folder the list and the ringtone intents must report, with no trailing slash.
     */
    private static final String FOLDER = "Audio476315/playlist_906711_714185_476315";

    @After
    public void closeScreens() {
        // Without this, screens and the player left open by one test would still be running when
        // the next test opens its screen.
        SectionScreen.closeAll();
    }

    @Test
    public void listShowsTheTracks() {
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        // The three rows must match the resource titles in order, so the list starts unshuffled.
        assertEquals(3, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(title(screen, i), screen.rowTitle(i));
        }
    }

    @Test
    public void tappingARowPlaysItWithThePlayerBarWorking() {
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        screen.tapRow(1);
        assertTrue(screen.service.isPlaying());
        assertEquals("tone_2.wav", screen.service.getCurrentItem().uri);
        assertEquals(title(screen, 1), screen.text(R.id.track_title));
        // The total is shown as minutes and seconds, so a 10000 ms track reads "0:10".
        assertEquals("0:10", screen.text(R.id.time_total));
        screen.playFor(3000);
        // 3000 ms of play gives "0:03".
        assertEquals("0:03", screen.text(R.id.time_current));

        // Dragging the seek bar moves the player.
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Passing fromUser as true makes the listener treat this as a drag, so it seeks the
        // service to 6000 ms rather than only redrawing the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        // Lets the seek and the following label update run before the position is read.
        screen.idle();
        assertEquals(6000, screen.service.getCurrentPosition());
        assertEquals("0:06", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.playFor(2000);
        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        // It goes on from where it was paused.
        assertEquals(6000, screen.service.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());

        // From track index 1, next goes to index 2, and then two presses of prev step back through
        // 1 to 0.
        screen.click(R.id.next);
        assertEquals(title(screen, 2), screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("tone_1.wav", screen.service.getCurrentItem().uri);
        assertEquals(title(screen, 0), screen.text(R.id.track_title));

        screen.chooseOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        // Stop resets both the time label and the seek bar to the start, not only the service.
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
        screen.chooseOption(R.id.repeat_mode_all);
        // The rows show the shuffled order at once: a tapped row plays the track it shows. (Each
        // turn has a chance in six to leave the order as it was.)
        for (int i = 0; i < 4; i++) {
            // Two clicks from shuffle on turn it off and back on, which draws a new order; the
            // existing comment's one chance in six comes from the 3! = 6 orders of three tracks.
            screen.click(R.id.indicator_shuffle);
            screen.click(R.id.indicator_shuffle);
            String shown = screen.rowTitle(2);
            screen.tapRow(2);
            // Compares by title, because the shown row and the played item must agree in whatever
            // order the shuffle produced.
            assertEquals(shown, screen.service.getCurrentItem().title);
        }

        // A new screen instance, so the checked menu items can only come from modes that were
        // saved.
        screen = screen.reopen();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The reopened screen hands its list over in the remembered modes.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        // The button goes on from the remembered mode: all tracks, then off.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(R.id.shuffle_mode_off);

        // Checks that the second round of changes was saved too: repeat is off after the button
        // and shuffle is off from the menu.
        menu = screen.reopen().optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // A screen opened from the launcher plays its first track.
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        screen.chooseOption(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // With no row tapped, the shared text names the first title because a launch starts
        // playing track 0.
        assertEquals(screen.activity.getString(R.string.listening_to, title(screen, 0)), shared.getStringExtra(Intent.EXTRA_TEXT));

        // The row action shares the title of that row, not of the playing track.
        screen.chooseRowAction(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(screen.activity.getString(R.string.listening_to, title(screen, 2)), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheRowsTitleAndDescription() {
        // Runs AsyncTasks on the calling thread, so the dialog's text is filled in before it is
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(screen.rowTitle(1), text(info, R.id.title_text));
        // Descriptions come from the resource array at the same index as the row.
        assertEquals(screen.activity.getResources().getStringArray(R.array.Audio476315_track_descriptions)[1],
                text(info, R.id.description_text));
        // This screen never shows tags or a stream status for its tracks.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamSkipsAServerWhoseStatusFailed() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; the real port is read back when the stream URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>5,1,9,100,4,128,Song, live</body></html>".getBytes("UTF-8");
            // Only the first request gets 200; every later one gets 404, so the second dialog sees
            // a failed status fetch.
            exchange.sendResponseHeaders((requests.incrementAndGet() == 1) ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
            // The player holds a list of this screen with a live stream; the screen takes it on start.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // The arrays give, in order, the URI, title, description and track type of the single
            // track, so row 0 is the stream titled "Radio".
            screen.service.setPlaylist(new Playlist.PlaylistExpander(Audio476315.class.getName(), "")
                    .addTracks(new String[] {stream}, new String[] {"Radio"}, new String[] {"A station"},
                            new String[] {"LIVE_STREAM"}).build());
            // Stopping and starting the screen again runs its start path, where it picks up the
            // player's new list.
            screen.controller.stop().start();
            screen.idle();

            screen.chooseRowAction(0, R.string.audio_context_menu_track_info);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            // The expected title is the station title, a blank line and the song, joined with the
            // platform separator; "Song, live" keeps its own comma, so the song text is not cut at
            // that comma.
            String line = System.getProperty("line.separator");
            assertEquals("Radio" + line + line + "Song, live", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.activity.getString(R.string.metadata_status_online)));

            // The status fetch fails: the title alone shows, and the server is not asked again.
            for (int i = 0; i < 2; i++) {
                // Dialog 2 is dropped after each close so the next show prepares it again and
                // refetches if it would.
                closeTrackInfo(screen);
                screen.chooseRowAction(0, R.string.audio_context_menu_track_info);
                info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
                assertEquals("Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
                assertEquals("A station", text(info, R.id.description_text));
            }
            // Three dialogs but two requests: the first fetch succeeded, the second failed, and
            // after the failure the server was not asked again.
            assertEquals(2, requests.get());
        } finally {
            // Runs in finally so the port is released even when an assertion fails; 0 means no
            // wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        // Storage is marked mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        Audio476315 activity = screen.activity;

        // Storage refused: nothing is set.
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        // The refused request must be for storage, and no SetRingtoneService may start.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.answerPermissionRequest(false)[0]);
        assertNull(screen.nextStartedService(SetRingtoneService.class));

        // Asked again, the screen explains first; then storage is granted and the sound is set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.file_save_permission_request), dialogMessage());
        pressOk(screen);
        screen.answerPermissionRequest(true);
        // The grant finishes the pending action for row 1, the second file, as a notification
        // sound.
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_2.wav",
                RingtoneManager.TYPE_NOTIFICATION);

        // Without the right to change settings, the screen asks first and opens the system page.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the settings app-op for this uid and package makes the screen take the settings
        // path.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.chooseRowAction(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request), dialogMessage());
        pressOk(screen);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.dalveto.ringtonesmlhero", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from the settings page with the right now allowed lets the pending alarm
        // action for row 2 finish.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_3.wav", RingtoneManager.TYPE_ALARM);

        screen.chooseRowAction(0, R.string.audio_context_menu_ringtone);
        // With both rights now held, the ringtone is set at once with no prompt.
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_1.wav", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void buildsItsListAtOnceAndHandsItToThePlayerWithoutItsManager() {
        SectionScreen<Audio476315> screen = SectionScreen.open(Audio476315.class);
        Playlist list = screen.service.getPlaylist();
        // The list id is the activity's class name.
        assertEquals(Audio476315.class.getName(), list.id);
        assertEquals(FOLDER, list.folder);
        assertEquals(3, list.size());
        // The list is not expandable: no refresh entry, and leaving the screen saves nothing.
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
        // Pausing and stopping the screen runs its leave path; no playlist manager service may
        // start from it.
        screen.controller.pause().stop();
        assertNull(screen.nextStartedService(Audio476315_PlaylistManager.class));
        // A fresh launch plays the first track.
        assertTrue(screen.service.isPlaying());
        assertEquals("tone_1.wav", screen.service.getCurrentItem().uri);
    }

    private static String text(View parent, int id) {
        // Casts to TextView, so the id must name a text view inside the parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Presses OK on the track info. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, so the dialog is also dropped, to be prepared again as Android does on each show.
     */
    private static void closeTrackInfo(SectionScreen<Audio476315> screen) {
        pressOk(screen);
        screen.activity.removeDialog(2);
    }

    private static String dialogMessage() {
        // The dialog message is read from the window's decor view, where android.R.id.message
        // lives.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static void pressOk(SectionScreen<Audio476315> screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK handler run before the caller checks its effects.
        screen.idle();
    }

    private static String title(SectionScreen<Audio476315> screen, int position) {
        // The index is a resource position, which is the row order only while the list is not
        // shuffled.
        return screen.activity.getResources().getStringArray(R.array.Audio476315_track_titles)[position];
    }

    private static void assertSetRingtone(Intent intent, String uri, int type) {
        // Each assertion checks one extra of the service intent: the item, its folder and the
        // ringtone type.
        AudioItem item = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM");
        assertEquals(uri, item.uri);
        assertEquals(FOLDER, intent.getStringExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER"));
        // The default -1 is none of the RingtoneManager types, so a missing extra fails the
        // assertion.
        assertEquals(type, intent.getIntExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
