/*
 * Exercises the Audio476314 screen under Robolectric the way a user would: each test opens it
 * through SectionScreen and then drives playback, seeking, shuffle and repeat, sharing, track info
 * and setting sounds through the permission prompts. Before each test the section's titles are
 * read from resources into a field, and after each test all screens are closed. Tests that need it
 * set Robolectric hooks before opening the screen: metadata tags, an inline AsyncTask executor,
 * the storage state and app-op modes. The helpers at the end read view texts, check which of play
 * and pause shows, answer the screen's questions and check a SetRingtoneService intent.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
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
 * The jobs of the Audio476314 screen, each used as from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476314Test {
    /**
     * Asset folder of this section's tones, expected both as the playlist's folder and in the
     * ringtone intent.
     */
    private static final String FOLDER = "Audio476314/playlist_906711_714185_476314";

    private String[] titles;

    @Before
    public void setUp() {
        // Read again before every test from the app's resources, so no test depends on another.
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio476314_track_titles);
    }

    @After
    public void closeScreens() {
        SectionScreen.closeAll();
    }

    @Test
    public void listShowsTheTracks() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        // The section has exactly three tracks, which the index checks below also rely on.
        assertEquals(3, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], screen.rowTitle(i));
        }
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        // A fresh launch from the launcher plays the first track.
        assertEquals("tone_1.wav", screen.service.getCurrentItem().uri);
        assertEquals(titles[0], screen.text(R.id.track_title));

        screen.tapRow(1);
        assertEquals("tone_2.wav", screen.service.getCurrentItem().uri);
        assertEquals(titles[1], screen.text(R.id.track_title));
        assertEquals("0:10", screen.text(R.id.time_total));
        // The bar's range equals ServiceRunner.DURATION, so its progress is in the player's own
        // position units.
        assertEquals(ServiceRunner.DURATION, seekBar(screen).getMax());
        assertPlaying(screen, true);
        assertTrue(screen.row(1).isActivated());

        screen.playFor(3000);
        // Allows 100 ms either way for timer steps.
        assertEquals(3000, seekBar(screen).getProgress(), 100);
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void pauseAndPlay() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        screen.tapRow(2);
        screen.playFor(2000);
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertPlaying(screen, false);
        // Saved so that later checks can prove time stood still while paused and resumed from
        // here.
        int position = screen.service.getCurrentPosition();
        // The time blinks while paused.
        screen.playFor(500);
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        screen.playFor(4500);
        // A further 4500 ms paused leaves the position unchanged.
        assertEquals(position, screen.service.getCurrentPosition());

        screen.click(R.id.play);
        // Play resumes the same track, tone_3.wav, rather than moving on.
        assertEquals("tone_3.wav", screen.service.getCurrentItem().uri);
        assertPlaying(screen, true);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        // It goes on from where it was paused.
        screen.playFor(1000);
        assertEquals(position + 1000, screen.service.getCurrentPosition(), 100);
        // The 2000 ms played before the pause plus 1000 ms after give 0:03.
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        screen.click(R.id.next);
        assertEquals("tone_2.wav", screen.service.getCurrentItem().uri);
        assertEquals(titles[1], screen.text(R.id.track_title));
        assertTrue(screen.row(1).isActivated());
        // Two nexts reach row 2 and two prevs come back to row 0, so the buttons step one track
        // each way.
        screen.click(R.id.next);
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("tone_1.wav", screen.service.getCurrentItem().uri);
        assertTrue(screen.row(0).isActivated());
    }

    @Test
    public void seekingWithTheBarMovesThePlayer() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        SeekBar bar = seekBar(screen);
        // A finger put down at about 30% of the bar.
        float x = bar.getPaddingLeft() + 0.3f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down and up at the same point make a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        screen.idle();
        int position = bar.getProgress();
        assertTrue(String.valueOf(position), (position > 2000) && (position < 4000));
        // The player must hold exactly the bar's progress, not a rounded value.
        assertEquals(position, screen.service.getCurrentPosition());
        // The shown time is the bar's position run through TimeFormatter.
        assertEquals(TimeFormatter.format(position), screen.text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        screen.tapRow(2);
        screen.playFor(1000);
        screen.chooseOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        assertPlaying(screen, false);
        assertEquals("0:00", screen.text(R.id.time_current));
        // The stopped player's title is blanked.
        assertEquals("", screen.text(R.id.track_title));
        // The stopped row no longer shows its play-state marker.
        assertEquals(View.GONE, screen.row(2).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The rows show the shuffled order at once: a tapped row plays the track it shows (each
        // shuffle may keep the order, one time in six).
        for (int i = 0; i < 4; i++) {
            String shown = screen.rowTitle(2);
            screen.tapRow(2);
            assertEquals(shown, screen.service.getCurrentItem().title);
            screen.click(R.id.indicator_shuffle);
            screen.click(R.id.indicator_shuffle);
        }
        // The first repeat press repeats the current song; the menu then switches to all tracks.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());

        // Reopening checks that both modes were saved.
        screen = screen.reopen();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From the saved all-tracks mode, the button's next press turns repeat off.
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
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        // The menu shares the track the player holds.
        screen.tapRow(1);
        screen.chooseOption(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, titles[1]), shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.chooseRowAction(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(screen.activity.getString(R.string.listening_to, titles[2]), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheRowsFile() throws Exception {
        // The assets are stored uncompressed, so each file's offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        // The descriptor is closed once its offset is read; the key only needs the offset.
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/tone_2.wav")) {
            source = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        // Only album and artist tags are given, so title and year have none.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);

        screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
        // All fields are read inside the dialog's scroll view.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // No title tag: the row's title stands in.
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals("Artist 2", text(info, R.id.artist_text));
        assertEquals("Album 2", text(info, R.id.album_text));
        // Without a year tag, the year heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        // The description comes from the section's string array at the row's index.
        assertEquals(screen.activity.getResources().getStringArray(R.array.Audio476314_track_descriptions)[1],
                text(info, R.id.description_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        // Storage is reported as mounted so the screen reaches the storage permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        Audio476314 activity = screen.activity;

        // Storage refused: nothing is set.
        screen.chooseRowAction(1, R.string.audio_context_menu_ringtone);
        // The request's first permission must be storage; refusing it leaves no service started.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.answerPermissionRequest(false)[0]);
        assertNull(screen.nextStartedService(SetRingtoneService.class));

        // Asked again, the screen explains first: Cancel drops the request, OK prompts.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.chooseRowAction(1, R.string.audio_context_menu_ringtone);
        answer(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // Cancel starts nothing, so no permission prompt follows.
        assertNull(shadowOf(activity).getNextStartedActivity());
        screen.chooseRowAction(1, R.string.audio_context_menu_ringtone);
        answer(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Once granted, row 1's file is set as the ringtone.
        screen.answerPermissionRequest(true);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_2.wav",
                RingtoneManager.TYPE_RINGTONE);

        // Without the right to change settings, the screen asks first and opens the system page.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies the write-settings right for this app's uid and package, so the
        // alarm choice asks first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.chooseRowAction(2, R.string.audio_context_menu_alarm_sound);
        answer(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is aimed at this app's own package.
        assertEquals("package:com.dalveto.ringtonesmlhero", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The right is granted before the result arrives, so on RESULT_OK the screen sets row 2's
        // file as the alarm.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_3.wav", RingtoneManager.TYPE_ALARM);

        // With both rights now held, the notification choice for row 0 goes straight to the
        // service.
        screen.chooseRowAction(0, R.string.audio_context_menu_notification_sound);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_1.wav",
                RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void buildsItsListAtOnceAndHandsItToThePlayer() {
        // The section's tracks are plain assets: the manager never loads, expands or saves them.
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        Playlist playlist = screen.service.getPlaylist();
        // The playlist id is the activity's class name and its folder is this section's asset
        // folder.
        assertEquals(Audio476314.class.getName(), playlist.id);
        assertEquals(FOLDER, playlist.folder);
        assertEquals(3, playlist.size());
        // No refresh item is offered for a list built from assets.
        assertNull(screen.optionsMenu().findItem(R.id.refresh));

        // Opened again while the player holds its list, the screen takes the player's list.
        screen = screen.reopen();
        // The same Playlist instance shows the reopened screen took the player's list rather than
        // building a new one.
        assertSame(playlist, screen.service.getPlaylist());
        // The playlist manager is never started, even on reopen.
        assertNull(screen.nextStartedService(Audio476314_PlaylistManager.class));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(SectionScreen<Audio476314> screen) {
        return (SeekBar) screen.activity.findViewById(R.id.seekbar);
    }

    private static void assertPlaying(SectionScreen<Audio476314> screen, boolean playing) {
        // Playing shows only pause and not playing shows only play, so both views are checked
        // together.
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    // Checks the screen's question and answers it with the button.
    private static void answer(SectionScreen<Audio476314> screen, int messageRes, int button) {
        // The support AlertDialog is needed for getButton, which picks the answer button by its
        // DialogInterface constant.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.activity.getString(messageRes),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Lets work posted by the click run before the caller goes on.
        screen.idle();
    }

    private static void assertSetRingtone(Intent intent, String uri, int type) {
        // Keys come from the service's own constants, so a renamed key still matches here.
        assertEquals(uri, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        assertEquals(FOLDER, intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        // The -1 default makes a missing type fail, since no RingtoneManager type equals -1.
        assertEquals(type, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }
}
