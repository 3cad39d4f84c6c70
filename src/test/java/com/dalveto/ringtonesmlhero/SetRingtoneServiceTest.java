/*
 * Starts SetRingtoneService the way the app does, with an asset tone, its folder and a ringtone
 * type, and waits for the single local broadcast it sends back, RINGTONE_SET or ERROR.
 * MediaProvider, registered under the MediaStore authority, keeps every row the service inserts.
 * The test follows the default-sound uri that RingtoneManager reports back to that row and checks
 * its file path, type flag and MIME type. It also checks that the copied file matches the asset
 * byte for byte. setUp builds a fresh provider and receiver before each test, and run clears the
 * received actions before each start.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder sent as AUDIO_FOLDER; the tone files are opened under it both by the service
     * and by the byte comparison.
     */
    private static final String FOLDER = "Audio476308/playlist_906711_714185_476308";

    /**
     * Stands in for the MediaStore's audio table: rows are kept in a list, their id is the index.
     * Robolectric's RingtoneManager stores the default's uri in Settings.System without asking it.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's position in this list is its id, so a uri's parsed id indexes straight into it.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the size after adding, minus one: the first insert returns the given uri
            // with /0 appended, the second with /1.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        /**
         * Only insert keeps anything; these calls leave the rows unchanged and query gives no
         * cursor, so the tests see just what was inserted.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * One application shared by the service, the broadcast manager and RingtoneManager, so all of
     * them see the same settings and provider.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in arrival order; run clears it and expects exactly one entry per start.
     */
    private final List<String> results = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // A new provider per test, so row ids start again at 0 and rows from an earlier test never
        // count.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this also lets broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept; run polls this list while idling the main looper.
                results.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundOfThatType() throws Exception {
        // The three arrays run in parallel: at index 1, for example, TYPE_NOTIFICATION goes with
        // DIRECTORY_NOTIFICATIONS and IS_NOTIFICATION, using tone_2.wav.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            String tone = "tone_" + (i + 1) + ".wav";
            assertEquals(SetRingtoneService.RINGTONE_SET, run(tone, types[i]));

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default must be an id appended to the external audio uri; the id then picks the
            // inserted row.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
            ContentValues row = media.rows.get((int) ContentUris.parseId(sound));
            // The expected copy is the same file name inside the public directory for this type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), tone);
            assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            // The real RingtoneManager ignores a sound without an audio MIME type.
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            assertArrayEquals(read(app.getAssets().open(FOLDER + "/" + tone)), read(new FileInputStream(copy)));
        }
    }

    @Test
    public void aMissingAssetSendsErrorAndChangesNoDefault() throws Exception {
        // A first successful run gives the alarm a default to compare against and leaves exactly
        // one row.
        assertEquals(SetRingtoneService.RINGTONE_SET, run("tone_1.wav", RingtoneManager.TYPE_ALARM));
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, run("missing.wav", RingtoneManager.TYPE_ALARM));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Still one row: the failed run inserted nothing.
        assertEquals(1, media.rows.size());
    }

    /** Starts the service as the sections do and waits for its broadcast. */
    private String run(String file, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(file, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        results.clear();
        // Flags 0 and start id 1. The broadcast may come from another thread, so the result is
        // polled below rather than read at once.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits up to 10 seconds, idling the main looper every 10 ms so posted broadcasts are
        // delivered. The loop stops at the first result; if none comes, the size check fails with
        // 0.
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Stops when read returns -1 at the end of the stream; with a non-empty buffer, read never
        // returns 0.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
