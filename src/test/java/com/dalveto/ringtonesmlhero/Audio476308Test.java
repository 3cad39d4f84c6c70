/*
 * Drives the Audio476308 screen end to end under Robolectric through the SectionScreen helper. The
 * tests use it to open and reopen the screen, tap rows, click controls, choose menu and row
 * actions, let playback run and reach the bound playback service. Assertions read back both the
 * service's state and the views, and Robolectric shadows record toasts, dialogs, started
 * activities and services, metadata and app ops. Screens are closed after every test, and shadow
 * settings are made at the start of the tests that need them.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

/**
 * The jobs of the Audio476308 screen, each used as from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476308Test {
    /**
     * The trailing slash lets it prefix asset names for openFd; assertSetRingtone strips it
     * because the service adds its own separator.
     */
    private static final String FOLDER = "Audio476308/playlist_906711_714185_476308/";

    /**
     * JUnit runs this after each test even when the test fails, so a screen left open cannot carry
     * into the next test.
     */
    @After
    public void closeScreens() {
        SectionScreen.closeAll();
    }

    @Test
    public void listShowsTheTracks() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        // There are three rows, one per track, each titled from the Audio476308_track_titles array
        // in the same order.
        assertEquals(3, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(title(screen, i), screen.rowTitle(i));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheBarFollows() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        // Row 1 is the second track, tone_2.wav; its row is activated and shows its state view
        // while the others stay plain.
        screen.tapRow(1);
        assertTrue(screen.service.isPlaying());
        assertEquals("tone_2.wav", screen.service.getCurrentItem().uri);
        assertEquals(title(screen, 1), screen.text(R.id.track_title));
        assertEquals("0:10", screen.text(R.id.time_total));
        assertEquals("0:00", screen.text(R.id.time_current));
        SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertEquals(ServiceRunner.DURATION, bar.getMax());
        assertTrue(screen.row(1).isActivated());
        assertEquals(View.VISIBLE, screen.row(1).findViewById(R.id.row_state).getVisibility());
        assertFalse(screen.row(0).isActivated());

        // The bar follows the player once a second.
        screen.playFor(3000);
        // The bar is refreshed once a second, so after 3000 ms it may lag the player by under a
        // second: progress must lie in (position - 1000, position] and be at least 2000.
        int position = screen.service.getCurrentPosition();
        assertTrue(bar.getProgress() >= 2000);
        assertTrue((bar.getProgress() > position - 1000) && (bar.getProgress() <= position));
        assertEquals(TimeFormatter.format(bar.getProgress()), screen.text(R.id.time_current));
    }

    @Test
    public void pauseAndPlay() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        screen.tapRow(0);
        // Two seconds of play, then pause; five more seconds must then leave the position
        // unchanged.
        screen.playFor(2000);
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
        int position = screen.service.getCurrentPosition();
        screen.playFor(5000);
        assertEquals(position, screen.service.getCurrentPosition());

        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
        // It goes on from where it was paused.
        screen.playFor(1000);
        // Resuming adds about 1000 ms, within 100 ms, and 2000 + 1000 = 3000 ms reads as 0:03.
        assertEquals(position + 1000, screen.service.getCurrentPosition(), 100);
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        screen.tapRow(0);
        // Trace: row 0, next to row 1 (checked), next to row 2, prev to row 1, prev back to row 0.
        screen.click(R.id.next);
        assertEquals("tone_2.wav", screen.service.getCurrentItem().uri);
        assertTrue(screen.service.isPlaying());
        assertEquals(title(screen, 1), screen.text(R.id.track_title));
        assertTrue(screen.row(1).isActivated());
        screen.click(R.id.next);
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("tone_1.wav", screen.service.getCurrentItem().uri);
        assertEquals(title(screen, 0), screen.text(R.id.track_title));
        assertTrue(screen.row(0).isActivated());
    }

    @Test
    public void seekingWithTheBarMovesThePlayer() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        screen.tapRow(0);
        SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // A finger put down at about 60% of the bar.
        float x = bar.getPaddingLeft() + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same point make a tap, and the bar must jump to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // idle is called before any reading, so work queued by the touch has run.
        screen.idle();
        int position = bar.getProgress();
        // The window around the 60% point allows for padding and rounding; the failure message is
        // the measured progress.
        assertTrue(String.valueOf(position), (position > 5000) && (position < 7000));
        // The service position equals the bar's progress exactly, so the seek is applied before
        // this read.
        assertEquals(position, screen.service.getCurrentPosition());
        assertEquals(TimeFormatter.format(position), screen.text(R.id.time_current));
        screen.playFor(1000);
        assertEquals(position + 1000, screen.service.getCurrentPosition(), 100);
    }

    @Test
    public void stopFromTheMenu() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        screen.tapRow(2);
        // Stopping after a second of play must reset everything the earlier tests saw move: the
        // time text, the bar, the play and pause buttons and the row's state view.
        screen.playFor(1000);
        screen.chooseOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.row(2).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void toolbarLeadsUpToTheLauncherAndColoursThePlayerBar() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        ActionBar bar = screen.activity.getSupportActionBar();
        assertEquals(screen.activity.getString(R.string.Audio476308_activity_title), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The toolbar theme's primary colour is dark, so the controls are drawn in white.
        int primary = screen.activity.getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) screen.activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // 0xdfffffff is white with ThemeUtils' icon alpha 0xdf, the value getContrastingColor
        // gives for a dark colour.
        assertEquals(0xdfffffff, ((TextView) screen.activity.findViewById(R.id.track_title)).getCurrentTextColor());

        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        // Shuffle's first click turns it on, and repeat's first click, from off, repeats the
        // current song; the menu then selects all tracks.
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        // The rows show the shuffled order at once: a tapped row plays the track it shows. (Each
        // turn has a chance in six to leave the order as it was.)
        for (int i = 0; i < 4; i++) {
            // Three tracks have 3! = 6 orders, which is where the one-in-six comes from; four
            // turns make an unchanged order every time unlikely.
            screen.click(R.id.indicator_shuffle);
            screen.click(R.id.indicator_shuffle);
            // The title read from row 2 before tapping must be the one that plays, showing that
            // the list and the service use the same order.
            String shown = screen.rowTitle(2);
            screen.tapRow(2);
            assertEquals(shown, screen.service.getCurrentItem().title);
        }

        // Reopening checks that both modes were stored, since the menu shows them checked.
        screen = screen.reopen();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The button goes on from the remembered mode: all tracks, then off.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Both modes are off here, and that must also survive the next reopen.
        screen.chooseOption(R.id.shuffle_mode_off);

        menu = screen.reopen().optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // A screen opened from the launcher plays its first track.
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        // The menu share uses the playing track, so its text is built from title 0 with the
        // listening_to format.
        screen.chooseOption(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals(screen.activity.getString(R.string.listening_to, title(screen, 0)), shared.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share action uses that row's track instead, here title 2.
        screen.chooseRowAction(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, title(screen, 2)), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheRowsFile() throws Exception {
        // The assets are stored uncompressed, so each file's offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each tone's metadata is registered under the same asset@offset key the transform
        // produces when the screen opens that file. This gives tone_i a title, artist and year but
        // no album.
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 3; i++) {
            DataSource source = DataSource.toDataSource("asset@"
                    + context.getAssets().openFd(FOLDER + "tone_" + i + ".wav").getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "200" + i);
        }
        // AsyncTask background work now runs at once on the calling thread, so the dialog is
        // filled by the time chooseRowAction returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);

        screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Row 1 shows tone_2's tags, and the title comes from the tag rather than the titles
        // array.
        assertEquals("Tag title 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 2", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2002", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // No album tag was registered, so the album heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        // The description is not a tag; it comes from the track_descriptions array at the row's
        // index.
        assertEquals(screen.activity.getResources().getStringArray(R.array.Audio476308_track_descriptions)[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        // Shared storage reads as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionScreen<Audio476308> screen = SectionScreen.open(Audio476308.class);
        Audio476308 activity = screen.activity;

        // Storage refused after the screen's explanation: nothing is set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag on, the screen first shows its explanation, confirmed with OK,
        // and only then asks for the permission; refusing it must start no service.
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        confirm(screen, R.string.file_save_permission_request);
        // answerPermissionRequest returns the permissions asked for, and the first must be
        // storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.answerPermissionRequest(false)[0]);
        assertNull(screen.nextStartedService(SetRingtoneService.class));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        // Storage granted: the notification sound is set.
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        // With the flag off no explanation appears, so the request is answered at once; granting
        // it starts the service for tone_2 as a notification sound.
        screen.answerPermissionRequest(true);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_2.wav",
                RingtoneManager.TYPE_NOTIFICATION);

        // Without the right to change settings, the screen asks first and opens the system page.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Errored mode makes the write-settings right read as missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.chooseRowAction(2, R.string.audio_context_menu_alarm_sound);
        confirm(screen, R.string.write_settings_permission_request);
        // The system page is opened for this package only, through a package: data URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dalveto.ringtonesmlhero", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The right is switched on before the result comes back, so the screen finds it held and
        // starts the alarm request for tone_3.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_3.wav", RingtoneManager.TYPE_ALARM);

        // Both rights are held now, so the ringtone request starts at once with no prompt.
        screen.chooseRowAction(0, R.string.audio_context_menu_ringtone);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_1.wav", RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Checks the question the screen asks and answers OK.
     */
    private static void confirm(SectionScreen<?> screen, int messageRes) {
        // The cast requires the prompt to be a support AlertDialog; idle afterwards lets the
        // screen act on the answer.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.activity.getString(messageRes),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
    }

    private static String title(SectionScreen<?> screen, int position) {
        // Expected titles are read from the Audio476308_track_titles array by position.
        return screen.activity.getResources().getStringArray(R.array.Audio476308_track_titles)[position];
    }

    private static void assertSetRingtone(Intent intent, String uri, int type) {
        // The extra keys are spelled out rather than taken from SetRingtoneService, so a renamed
        // key fails here.
        AudioItem item = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM");
        assertEquals(uri, item.uri);
        // The folder extra has no trailing slash, since SetRingtoneService joins folder and uri
        // with its own.
        assertEquals(FOLDER.substring(0, FOLDER.length() - 1),
                intent.getStringExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER"));
        // -1 is no ringtone type, so a missing type extra fails the check.
        assertEquals(type, intent.getIntExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
