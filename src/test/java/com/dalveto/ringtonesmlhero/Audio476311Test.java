/*
 * Exercises the Audio476311 screen under Robolectric the way a user would: each test opens it
 * through SectionScreen, taps rows, buttons and menu items, and then checks view texts, the player
 * service's state, toasts, dialogs and the intents the screen starts. Some tests set Robolectric
 * hooks before opening the screen: metadata tags, an inline AsyncTask executor, the storage state
 * and the write-settings app op. The private helpers at the end read the latest dialog, press its
 * OK button, set that app op and check a SetRingtoneService intent.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the Audio476311 screen, each used as from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476311Test {
    /**
     * Asset folder of this section's tones; the ringtone intent must carry exactly this string as
     * its folder.
     */
    private static final String FOLDER = "Audio476311/playlist_906711_714185_476311";

    @After
    public void closeScreens() {
        // Runs after every test so no screen or player opened through SectionScreen carries over
        // into the next test.
        SectionScreen.closeAll();
    }

    @Test
    public void listShowsTheTracks() {
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
        String[] titles = titles(screen);
        // The row count must equal the number of titles in the resource array, so a track added to
        // one but not the other fails here.
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], screen.rowTitle(i));
        }
    }

    @Test
    public void tappingARowPlaysItWithThePlayerBar() {
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
        String[] titles = titles(screen);
        screen.tapRow(1);
        assertEquals(titles[1], screen.text(R.id.track_title));
        // Total time reads 0:10 for the tone in row 1, and the row itself is marked activated as
        // the playing one.
        assertEquals("0:10", screen.text(R.id.time_total));
        assertTrue(screen.row(1).isActivated());
        screen.playFor(3000);
        assertEquals("0:03", screen.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag to 7000 would, so the
        // screen must seek the player and not just redraw.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        screen.idle();
        // Dividing by 1000 compares whole seconds, so a position anywhere from 7000 to 7999
        // passes.
        assertEquals(7, screen.service.getCurrentPosition() / 1000);
        assertEquals("0:07", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertEquals(View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
        screen.click(R.id.play);
        // Play resumes at the paused 7 s point rather than restarting the track.
        assertEquals(7, screen.service.getCurrentPosition() / 1000);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());

        // Next then previous must come back to row 1's title, so both buttons follow list order
        // from the current track.
        screen.click(R.id.next);
        assertEquals(titles[2], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(titles[1], screen.text(R.id.track_title));

        // Stopping resets the shown time to 0:00 and hides the pause button.
        screen.chooseOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
        screen.click(R.id.indicator_shuffle);
        // The first press turns shuffle on, which the toast confirms; the repeat button's first
        // press then repeats the current song.
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu overrides the button's mode, leaving the service on ALL_TRACKS.
        screen.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        // A tapped row plays the track it shows after a shuffle (which may keep the order).
        for (int i = 0; i < 4; i++) {
            // Two presses turn shuffle off and on again, so each round reshuffles; four rounds
            // make it unlikely that a kept order hides a row showing the wrong track.
            screen.click(R.id.indicator_shuffle);
            screen.click(R.id.indicator_shuffle);
            String shown = screen.rowTitle(2);
            screen.tapRow(2);
            assertEquals(shown, screen.service.getCurrentItem().title);
        }

        // Reopening checks that both modes were saved, not just held by the live screen.
        screen = screen.reopen();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        // The button goes on from the remembered mode: all tracks, then off.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off through the menu so the next reopen can check that the off state
        // is saved too.
        screen.chooseOption(R.id.shuffle_mode_off);

        menu = screen.reopen().optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
        String[] titles = titles(screen);
        screen.chooseOption(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // With nothing tapped, the menu's share text names the first track.
        assertEquals(screen.activity.getString(R.string.listening_to, titles[0]), shared.getStringExtra(Intent.EXTRA_TEXT));

        // A row's context menu shares that row's track, here row 2, whatever is playing.
        screen.chooseRowAction(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, titles[2]), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheRowsFile() throws Exception {
        // The assets are stored uncompressed, so each file's offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the same asset the screen will read and builds the matching key, so the tags below
        // are returned for row 1's file only.
        DataSource source = DataSource.toDataSource("asset@"
                + RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/tone_2.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
        // Robolectric then runs AsyncTask work at once on the calling thread, so the dialog is
        // filled before the asserts read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);

        screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
        assertEquals("Tag title", dialogText(R.id.title_text));
        assertEquals("Tag artist", dialogText(R.id.artist_text));
        assertEquals("2002", dialogText(R.id.year_text));
        // No album tag was added, so the album heading is hidden rather than shown empty.
        assertEquals(View.GONE, dialogView(R.id.album_heading).getVisibility());
        // The description comes from the section's string array at the row's index, not from the
        // file's tags.
        assertEquals(screen.activity.getResources().getStringArray(R.array.Audio476311_track_descriptions)[1],
                dialogText(R.id.description_text));
    }

    /**
     * The lists hold no live stream, so two rows are made streams of a local server.
     */
    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndSkipsABadOne() throws Exception {
        // Counts hits on the status page so the test can prove a failed stream is not asked again.
        AtomicInteger requests = new AtomicInteger();
        // The page's numbers are comma separated; the asserts below take 12 and 9 as the listener
        // counts and everything after the sixth comma, "Some, song", as the song with its comma
        // kept.
        byte[] page = "<html><body>12,1,40,100,9,128,Some, song</body></html>".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back when the row URIs are built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only the first request gets the page.
            boolean first = requests.incrementAndGet() == 1;
            // A length of -1 tells HttpServer that the 404 reply has no body.
            exchange.sendResponseHeaders(first ? 200 : 404, first ? page.length : -1);
            exchange.getResponseBody().write(first ? page : new byte[0]);
            exchange.close();
        });
        server.start();
        // The finally block stops the server even when an assert fails.
        try {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
            AudioListAdapter adapter = (AudioListAdapter) screen.list().getAdapter();
            for (int i = 0; i < 2; i++) {
                adapter.getItem(i).type = AudioItem.TrackType.LIVE_STREAM;
                // Both stream URIs point at this server, the only path served is /7.html, and the
                // request count shows the screen's status lookups reach it.
                adapter.getItem(i).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream" + i;
            }
            screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
            String newline = System.getProperty("line.separator");
            // The title shows the row title, a blank line and then the song from the status page.
            assertEquals(adapter.getItem(1).title + newline + newline + "Some, song", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.activity.getString(R.string.metadata_status_online)
                    + newline + screen.activity.getString(R.string.metadata_current_listeners, 12, 9)));

            // A stream whose status page failed is not looked up again. Robolectric prepares a
            // managed dialog only once, so the screen's field is read.
            for (int i = 0; i < 2; i++) {
                screen.chooseRowAction(0, R.string.audio_context_menu_track_info);
                // The first pass through this loop makes request 2, which gets the 404, so row 0
                // keeps its plain title; the second pass must make no request, leaving the count
                // at 2.
                assertEquals(adapter.getItem(0).title, screen.activity.trackTitle);
                assertEquals(2, requests.get());
            }
        } finally {
            // Stop with no delay so the port is freed at once.
            server.stop(0);
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        // Storage is reported as mounted so the screen goes on to the storage permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
        Audio476311 activity = screen.activity;

        // Storage refused: nothing is set.
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        // The request's first permission must be storage; refusing it leaves no SetRingtoneService
        // started.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.answerPermissionRequest(false)[0]);
        assertNull(screen.nextStartedService(SetRingtoneService.class));

        // Asked again after a refusal, the screen explains first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        pressPositive(screen);
        // Once granted, row 1's file is sent as a notification sound without a second tap.
        screen.answerPermissionRequest(true);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_2.wav",
                RingtoneManager.TYPE_NOTIFICATION);

        // Without the right to change settings, the screen opens the system page first.
        allowWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        screen.chooseRowAction(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        pressPositive(screen);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is aimed at this app's own package.
        assertEquals("package:com.dalveto.ringtonesmlhero", settings.getDataString());
        allowWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        // The right is granted before the result comes back, so on RESULT_OK the screen carries on
        // and sets row 2 as the alarm.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_3.wav", RingtoneManager.TYPE_ALARM);

        // With both rights now held, the ringtone choice for row 0 goes straight to the service
        // with no prompt.
        screen.chooseRowAction(0, R.string.audio_context_menu_ringtone);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_1.wav", RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * The list is asset-only: the screen builds it at once, never through its PlaylistManager.
     */
    @Test
    public void handsItsListToThePlayerServiceWithoutThePlaylistManager() {
        SectionScreen<Audio476311> screen = SectionScreen.open(Audio476311.class);
        Playlist playlist = screen.service.getPlaylist();
        // The playlist id is the activity's class name.
        assertEquals(Audio476311.class.getName(), playlist.id);
        // No refresh item is offered for this asset-only list.
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
        assertNull(screen.nextStartedService(Audio476311_PlaylistManager.class));

        // Turned while a track plays, the screen takes the service's list and shows that track.
        screen.tapRow(2);
        // Recreating the activity stands for a rotation while row 2 plays.
        screen.controller.recreate();
        screen.idle();
        Audio476311 turned = screen.controller.get();
        RecyclerView list = (RecyclerView) turned.findViewById(R.id.recycler);
        // The very same item object, not an equal copy, shows the new screen took the service's
        // list instead of building another.
        assertSame(playlist.getItem(2), ((AudioListAdapter) list.getAdapter()).getItem(2));
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertEquals(playlist.getItem(2).title, ((TextView) turned.findViewById(R.id.track_title)).getText().toString());

        // Leaving the screen must not start the playlist manager either.
        screen.controller.pause().stop();
        assertNull(screen.nextStartedService(Audio476311_PlaylistManager.class));
    }

    private static String[] titles(SectionScreen<Audio476311> screen) {
        return screen.activity.getResources().getStringArray(R.array.Audio476311_track_titles);
    }

    private static View dialogView(int id) {
        // Looks in the most recent dialog only, so call it right after the action that opens it.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }

    private static void pressPositive(SectionScreen<?> screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the test goes on.
        screen.idle();
    }

    private static void allowWriteSettings(Context context, int mode) {
        // Sets the write-settings app op for this process's uid and package, the pair the screen
        // checks.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    private static void assertSetRingtone(Intent intent, String uri, int type) {
        // Extra keys are the service's full class name followed by the field name.
        String extra = "com.dalveto.ringtonesmlhero.SetRingtoneService.";
        assertEquals(uri, ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).uri);
        assertEquals(FOLDER, intent.getStringExtra(extra + "AUDIO_FOLDER"));
        // The -1 default makes a missing type fail, since no RingtoneManager type equals -1.
        assertEquals(type, intent.getIntExtra(extra + "RINGTONE_TYPE", -1));
    }
}
