/*
 * Reopens or recreates each section screen through SectionScreen and checks that playback and the
 * progress dialog behave across the restart. Each loop pass closes its screens, and closeScreens
 * runs after every test, so no section's receivers linger into the next.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

/**
 * The five sections are near-copies, so each case of a screen that starts again runs through
 * every one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionRestartTest {
    private static final List<Class<? extends AndromoActivity>> SECTIONS = Arrays.asList(Audio476308.class,
            Audio476311.class, Audio476314.class, Audio476315.class, Audio476318.class);

    @After
    public void closeScreens() {
        SectionScreen.closeAll();
    }

    @Test
    public void openingTheScreenAgainLeavesTheTrackPlaying() {
        for (Class<? extends AndromoActivity> type : SECTIONS) {
            SectionScreen<?> screen = SectionScreen.open(type);
            // Tapping row 1 starts that track in the service.
            screen.tapRow(1);
            String uri = screen.service.getCurrentItem().uri;
            screen.playFor(2000);
            // reopen keeps the same runner and so the same AudioService, which is expected to
            // still be playing at 2000 ms or later.
            screen = screen.reopen();
            assertTrue(type.getName(), screen.service.isPlaying());
            assertEquals(type.getName(), uri, screen.service.getCurrentItem().uri);
            assertTrue(screen.service.getCurrentPosition() >= 2000);
            SectionScreen.closeAll();
        }
    }

    @Test
    public void aRestartWhileTrackInfoLoadsAndTheListIsStillLoadingClosesTheProgress() {
        // The tags never arrive, so the progress dialog (id 3) is still up at the restart.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (Class<? extends AndromoActivity> type : SECTIONS) {
            SectionScreen<?> screen = SectionScreen.open(type);
            screen.chooseRowAction(1, R.string.audio_context_menu_track_info);
            // Writing LOADING into the section's manager preferences makes the recreated screen
            // see the list as still loading.
            screen.activity.getSharedPreferences(type.getName() + ".PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            AndromoActivity again = screen.controller.recreate().get();
            // Android shows a managed dialog again after a restart; Robolectric's activity does not.
            again.showDialog(3);
            screen.idle();
            // The restarted screen is expected to dismiss the progress dialog that was shown
            // again.
            assertNull(type.getName(), shadowOf(again).getDialogById(3));
            SectionScreen.closeAll();
        }
    }
}
