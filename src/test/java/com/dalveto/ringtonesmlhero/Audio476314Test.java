package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The jobs of the Audio476314 screen, each used as from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476314Test {
    private static final String FOLDER = "Audio476314/playlist_906711_714185_476314";

    private String[] titles;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio476314_track_titles);
    }

    @Test
    public void listShowsTheTracks() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        assertEquals(3, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], screen.rowTitle(i));
        }
    }

    @Test
    public void tappingARowPlaysItWithThePlayerBar() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        // A fresh launch from the launcher starts the first track.
        runService(screen);
        assertEquals(titles[0], screen.text(R.id.track_title));
        assertPlaying(screen, true);

        screen.tapRow(1);
        runService(screen);
        assertEquals(titles[1], screen.text(R.id.track_title));
        assertEquals("0:10", screen.text(R.id.time_total));
        assertPlaying(screen, true);
        assertTrue(screen.row(1).isActivated());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", screen.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        SectionScreen.idle();
        assertEquals("0:07", screen.text(R.id.time_current));
        assertEquals(7000, screen.service.getCurrentPosition());

        screen.click(R.id.pause);
        runService(screen);
        assertPlaying(screen, false);
        assertTrue(screen.service.isPaused());
        int pausedAt = screen.service.getCurrentPosition();
        // The time blinks while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        screen.click(R.id.play);
        runService(screen);
        assertPlaying(screen, true);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());
        // Play resumes the paused track where it was.
        assertEquals(titles[1], screen.text(R.id.track_title));
        assertTrue(screen.service.getCurrentPosition() >= pausedAt);

        screen.click(R.id.next);
        runService(screen);
        assertEquals(titles[2], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        runService(screen);
        assertEquals(titles[0], screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));

        screen.chooseOption(R.id.stop);
        runService(screen);
        assertTrue(screen.service.isStopped());
        assertPlaying(screen, false);
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossARestart() {
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The rows follow the shuffled order the player goes by.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(screen.service.getPlaylist().getItem(i).title, screen.rowTitle(i));
        }
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
        screen.chooseOption(R.id.repeat_mode_all);

        screen = screen.reopen();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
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
        runService(screen);
        screen.chooseOption(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals(screen.activity.getString(R.string.listening_to, titles[1]), shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.chooseRowAction(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, titles[2]), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheRowsFile() throws Exception {
        // The assets are stored uncompressed, so each file's offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Context context = RuntimeEnvironment.getApplication();
        DataSource source;
        try (AssetFileDescriptor file = context.getAssets().openFd(FOLDER + "/tone_2.wav")) {
            source = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);

        screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // No title tag: the row's title stands in.
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 2", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album 2", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(screen.activity.getResources().getStringArray(R.array.Audio476314_track_descriptions)[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        Audio476314 activity = screen.activity;

        // Storage refused: nothing is set.
        screen.chooseRowAction(1, R.string.audio_context_menu_ringtone);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.answerPermissionRequest(false)[0]);
        assertNull(screen.nextStartedService(SetRingtoneService.class));

        // Storage granted: the ringtone is set.
        screen.chooseRowAction(1, R.string.audio_context_menu_ringtone);
        screen.answerPermissionRequest(true);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_2.wav",
                RingtoneManager.TYPE_RINGTONE);

        // Without the right to change settings, the screen asks first and opens the system page.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.chooseRowAction(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SectionScreen.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dalveto.ringtonesmlhero", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_3.wav", RingtoneManager.TYPE_ALARM);

        screen.chooseRowAction(0, R.string.audio_context_menu_notification_sound);
        assertSetRingtone(screen.nextStartedService(SetRingtoneService.class), "tone_1.wav",
                RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void buildsItsListAtOnceAndHandsItToThePlayer() {
        // The section's tracks are plain assets: the manager never loads, expands or saves them.
        SectionScreen<Audio476314> screen = SectionScreen.open(Audio476314.class);
        Playlist playlist = screen.service.getPlaylist();
        assertEquals(Audio476314.class.getName(), playlist.id);
        assertEquals(FOLDER, playlist.folder);
        assertEquals(3, playlist.size());
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
        screen.controller.pause().stop().destroy();
        assertNull(screen.nextStartedService(Audio476314_PlaylistManager.class));

        // Opened again while the player holds its list, the screen takes the player's list.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                screen.service.onBind(null));
        Robolectric.buildActivity(Audio476314.class, new Intent().setClassName(app, Audio476314.class.getName()))
                .setup();
        SectionScreen.idle();
        assertSame(playlist, screen.service.getPlaylist());
    }

    /**
     * Hands each intent the screen started for AudioService to the bound service.
     */
    private static void runService(SectionScreen<Audio476314> screen) {
        Intent intent;
        while ((intent = screen.nextStartedService(AudioService.class)) != null) {
            screen.service.onStartCommand(intent, 0, 1);
            SectionScreen.idle();
        }
    }

    private static void assertPlaying(SectionScreen<Audio476314> screen, boolean playing) {
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    private static void assertSetRingtone(Intent intent, String uri, int type) {
        AudioItem item = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM");
        assertEquals(uri, item.uri);
        assertEquals(FOLDER, intent.getStringExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, intent.getIntExtra("com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
