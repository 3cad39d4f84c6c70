package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Audio476318Test {

    /**
     * Opens the screen as the launcher does: a tap on its entry, then the started intent. The
     * screen binds the player service on start, so the real service's binder is registered.
     */
    static Audio476318 openFromLauncher() {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), player.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(4);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Audio476318.class, started).setup().get();
    }

    @Test
    public void listShowsItsThreeTracks() {
        Audio476318 screen = openFromLauncher();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        String[] titles = screen.getResources().getStringArray(R.array.Audio476318_track_titles);
        assertEquals(3, titles.length);
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            ArrayList<View> found = new ArrayList<>();
            recycler.findViewHolderForAdapterPosition(i).itemView
                    .findViewsWithText(found, titles[i], View.FIND_VIEWS_WITH_TEXT);
            assertFalse(titles[i], found.isEmpty());
        }
    }
}
