/*
 * Robolectric tests of the Audio476318 screen that open it through SectionScreen and check the
 * list, the player bar, shuffle and repeat memory, sharing, the track info dialog and the ringtone
 * actions. Each test calls open, which stores the screen in a field that the helpers title and
 * confirm read, so those helpers work only after open. The track info test registers tags for one
 * asset file under the same key the screen's metadata read will use. The permission test steps
 * through the storage and settings prompts in a fixed order, because each step leaves rights in
 * place for the next.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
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
 * The jobs of the Audio476318 screen, each used as from the launcher. The screen is a near copy
 * of Audio476308, so these tests follow Audio476308Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476318Test {
    /**
     * The trailing slash lets asset paths be built by appending a file name; comparisons strip it,
     * so "…_476318/" becomes "…_476318".
     */
    private static final String FOLDER = "Audio476318/playlist_906711_714185_476318/";

    /**
     * Set only by open; null until then.
     */
    private SectionScreen<Audio476318> screen;

    private void open() {
        screen = SectionScreen.open(Audio476318.class);
    }

    @After
    public void closeScreens() {
        // Closes every screen so the player and activities do not leak into the next test.
        SectionScreen.closeAll();
    }

    @Test
    public void listShowsTheTracks() {
        open();
        assertEquals(screen.activity.getString(R.string.Audio476318_activity_title),
                screen.activity.getSupportActionBar().getTitle());
        assertEquals(3, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Rows must match the resource titles in order, so the list starts unshuffled.
            assertEquals(title(i), screen.rowTitle(i));
        }
    }

    @Test
    public void handsItsListToThePlayerAndLeavesItsManagerIdle() {
        // The list is asset-only, so it is built at once and handed to the service, which plays
        // it from the start.
        open();
        Playlist list = screen.service.getPlaylist();
        assertEquals(Audio476318.class.getName(), list.id);
        assertEquals(FOLDER.substring(0, FOLDER.length() - 1), list.folder);
        assertEquals(3, list.size());
        assertTrue(screen.service.isPlaying());
        assertEquals("tone_1.wav", screen.service.getCurrentItem().uri);
        assertNull(screen.optionsMenu().findItem(R.id.refresh));

        // Neither opening nor leaving and coming back loads, expands or saves it.
        screen.controller.pause().stop().restart().start().resume();
        assertNull(screen.nextStartedService(Audio476318_PlaylistManager.class));
    }

    @Test
    public void tappingATrackPlaysItWithThePlayerBar() {
        open();
        screen.tapRow(1);
        assertTrue(screen.service.isPlaying());
        assertEquals(title(1), screen.text(R.id.track_title));
        assertEquals("0:10", screen.text(R.id.time_total));
        screen.playFor(3000);
        assertEquals("0:03", screen.text(R.id.time_current));

        SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // fromUser true makes the listener seek the service to 7000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        screen.idle();
        // The 100 ms tolerance absorbs timing drift between the seek and the read.
        assertEquals(7000, screen.service.getCurrentPosition(), 100);
        assertEquals("0:07", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());

        // Next from index 1 shows index 2, and prev goes back to 1.
        screen.click(R.id.next);
        assertEquals(title(2), screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(title(1), screen.text(R.id.track_title));

        screen.chooseOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        open();
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        // A tapped row plays the track it shows. (Each turn has a chance in six to leave the
        // order as it was.)
        for (int i = 0; i < 4; i++) {
            // Off then on draws a new shuffle; three tracks have 3! = 6 orders, hence the existing
            // comment's one chance in six.
            screen.click(R.id.indicator_shuffle);
            screen.click(R.id.indicator_shuffle);
            String shown = screen.rowTitle(2);
            screen.tapRow(2);
            assertEquals(shown, screen.service.getCurrentItem().title);
        }

        // A new instance, so checked menu items can only come from saved modes.
        screen = screen.reopen();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From the saved all-tracks mode, the button moves to off.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(R.id.shuffle_mode_off);

        screen = screen.reopen();
        menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // A screen opened from the launcher plays its first track.
        open();
        screen.chooseOption(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals(screen.activity.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.chooseRowAction(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, title(2)), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheRowsFile() throws Exception {
        // The assets are stored uncompressed, so each file's offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Context context = RuntimeEnvironment.getApplication();
        // Builds the same key for tone_3.wav, so the tags added below are found when the screen
        // reads that file.
        DataSource source = DataSource.toDataSource("asset@"
                + context.getAssets().openFd(FOLDER + "tone_3.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title 3");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 3");
        // Runs AsyncTasks inline, so the dialog holds the tags when it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();

        screen.chooseRowAction(2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The tag title replaces the row title in the dialog.
        assertEquals("Tag title 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Album 3", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        // No artist tag was registered, and its heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(screen.activity.getResources().getStringArray(R.array.Audio476318_track_descriptions)[2],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        Audio476318 activity = screen.activity;

        // Storage refused after the screen's explanation: nothing is set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.chooseRowAction(0, R.string.audio_context_menu_ringtone);
        // With the rationale flag on, the screen first explains the request, and OK leads on to
        // the request itself.
        confirm(R.string.file_save_permission_request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.answerPermissionRequest(false)[0]);
        assertNull(screen.nextStartedService(SetRingtoneService.class));
        // Clearing the flag lets the next request go straight to the system prompt with no
        // explanation dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        // Storage granted: the ringtone is set.
        screen.chooseRowAction(0, R.string.audio_context_menu_ringtone);
        screen.answerPermissionRequest(true);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_1.wav", RingtoneManager.TYPE_RINGTONE);

        // Without the right to change settings, the screen asks first and opens the system page.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the settings app-op for this uid and package makes the screen take the settings
        // path.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.chooseRowAction(1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.write_settings_permission_request);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from the settings page with the right now allowed lets the pending
        // notification action for row 1 finish.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_2.wav",
                RingtoneManager.TYPE_NOTIFICATION);

        screen.chooseRowAction(2, R.string.audio_context_menu_alarm_sound);
        // Both rights are held by now, so the alarm is set with no prompt.
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_3.wav", RingtoneManager.TYPE_ALARM);
    }

    /**
     * Checks the question the screen asks and answers OK.
     */
    private void confirm(int messageRes) {
        // The cast needs the latest dialog to be a support AlertDialog; the message view is then
        // read by its android id.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.activity.getString(messageRes),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK handler run before the test goes on.
        screen.idle();
    }

    private String title(int position) {
        // Reads the screen field, so open must have run; the index matches rows only while
        // unshuffled.
        return screen.activity.getResources().getStringArray(R.array.Audio476318_track_titles)[position];
    }

    private static void assertSetRingtone(Intent intent, String uri, int type) {
        AudioItem item = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM");
        assertEquals(uri, item.uri);
        // The folder extra has no trailing slash, so the constant is compared without its last
        // character.
        assertEquals(FOLDER.substring(0, FOLDER.length() - 1),
                intent.getStringExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER"));
        // The default -1 is none of the RingtoneManager types, so a missing extra fails the
        // assertion.
        assertEquals(type, intent.getIntExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
