/*
 * Drives each section's playlist manager, an IntentService, by calling its onHandleIntent directly
 * and recording the local broadcasts it sends back. A receiver registered per section turns each
 * broadcast into a short string, handle() runs one intent and compares the strings heard, and
 * status() reads the STATUS the manager keeps in its shared preferences. Every test sets section
 * first and then calls listen() and newManager(), because the actions, the file name and the
 * preference name all derive from it.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The five playlist managers are near-copies, so each job runs through every one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] SECTIONS = {"476308", "476311", "476314", "476315", "476318"};
    /**
     * Extra keys are this prefix plus a name such as FILENAME or STATUS; unlike the action prefix,
     * it is the same for all sections.
     */
    private static final String EXTRA = "com.dalveto.ringtonesmlhero.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, each as the last part of its action plus the STATUS extra if
     * any, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> heard = new ArrayList<>();
    private String section;
    private IntentService manager;

    private String prefix() {
        return "com.dalveto.ringtonesmlhero.Audio" + section + ".PlaylistManager.";
    }

    private String file() {
        return "Audio" + section + "_playlist.json";
    }

    /**
     * Called once per section; the filter holds only that section's actions, so receivers left
     * from earlier sections stay silent.
     */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // prefix() reads the current section, which matches the newest receiver's filter;
                // "...Audio476308.PlaylistManager.broadcast.PLAYLIST_LOADED" becomes
                // "PLAYLIST_LOADED".
                heard.add(intent.getAction().substring(prefix().length() + "broadcast.".length())
                        + ((status != null) ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        // An explicit intent for the manager's own class, with an action such as
        // "<prefix>action.LOAD".
        Intent intent = new Intent(prefix() + "action." + action, null, context, manager.getClass());
        intent.putExtra(EXTRA + "FILENAME", file());
        return intent;
    }

    /** Runs one intent as the manager's worker thread does and checks the broadcasts it sent. */
    private void handle(Intent intent, String... broadcasts) throws Exception {
        heard.clear();
        // onHandleIntent is protected, so reflection is needed; calling it on the test thread
        // makes the work finish before invoke returns.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // heard until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(section + " " + intent.getAction(), Arrays.asList(broadcasts), heard);
    }

    private void newManager() throws Exception {
        // Each section has its own manager class named Audio<section>_PlaylistManager; asSubclass
        // fails at once if one is not an IntentService.
        Class<?> type = Class.forName("com.dalveto.ringtonesmlhero.Audio" + section + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
    }

    private String status() {
        return context.getSharedPreferences("com.dalveto.ringtonesmlhero.Audio" + section + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private int array(String name) {
        return context.getResources().getIdentifier("Audio" + section + "_track_" + name, "array",
                context.getPackageName());
    }

    /**
     * Built with the section's resource path and id but without withResources; it is the list
     * saved to the file and, in the expand test, the one the player holds.
     */
    private Playlist seed() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.resourcePath = "Audio" + section + "/playlist_906711_714185_" + section;
        builder.playlistId = "com.dalveto.ringtonesmlhero.Audio" + section;
        return builder.build();
    }

    @Test
    public void loadReportsAMissingAFreshAndAStaleFile() throws Exception {
        for (String nn : SECTIONS) {
            section = nn;
            listen();
            newManager();
            // Nothing has been saved for this section yet, so LOAD must fail with NOT_FOUND.
            handle(intent("LOAD"), "PLAYLIST_NOT_LOADED NOT_FOUND");
            assertEquals("NOT_FOUND", status());

            Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(seed());
            saver.save(context, file());
            handle(intent("LOAD"), "PLAYLIST_LOADED");
            assertEquals("FRESH", status());

            // Spins until the clock is 2 ms past the save: saved at 1000, the loop ends at 1002,
            // so the file's age of 2 ms exceeds the 1 ms MAX_AGE below.
            while (System.currentTimeMillis() <= saver.timestamp + 1) {
                Thread.yield();
            }
            handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED STALE");
            assertEquals("STALE", status());
        }
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (String nn : SECTIONS) {
            section = nn;
            listen();
            newManager();
            new Playlist.PlaylistLoader(seed()).save(context, file());
            // The player holding the seed list is expected to take the expanded list, as checked
            // after the expansion.
            player.setPlaylist(seed());
            handle(intent("LOAD"), "PLAYLIST_LOADED");

            Intent expand = intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(expand, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals("SAVED", status());
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.read(context, file());
            Playlist saved = loader.createPlaylist(context);
            String[] files = context.getResources().getStringArray(array("files"));
            assertEquals(files.length, saved.size());
            // Index 2 requires at least three entries in the files array.
            assertEquals(files[2], saved.getUri(2));
            assertEquals(seed().id, saved.id);
            // The player holding that list takes the expanded one.
            assertEquals(files.length, player.getPlaylist().size());

            handle(intent("SAVE"), "PLAYLIST_SAVED");
            assertEquals("SAVED", status());
        }
    }

    @Test
    public void cancelStopsLoadingAndExpandingWithOneErrorEach() throws Exception {
        for (String nn : SECTIONS) {
            section = nn;
            listen();
            newManager();
            new Playlist.PlaylistLoader(seed()).save(context, file());
            handle(intent("LOAD"), "PLAYLIST_LOADED");

            // CANCEL goes through onStartCommand, the path startService takes, instead of
            // handle(); each later LOAD and EXPAND must then report one ERROR, and the manager
            // must have stopped itself.
            manager.onStartCommand(intent("CANCEL"), 0, 1);
            handle(intent("LOAD"), "ERROR CANCELLED_LOADING");
            assertEquals("CANCELLED_LOADING", status());
            handle(intent("EXPAND"), "ERROR CANCELLED_EXPANDING");
            assertEquals("CANCELLED_EXPANDING", status());
            assertTrue(shadowOf(manager).isStoppedBySelf());
        }
    }
}
