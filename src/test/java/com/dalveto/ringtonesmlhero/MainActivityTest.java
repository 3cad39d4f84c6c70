/*
 * Checks the launcher list against the five section title strings, and that tapping a row starts
 * the matching section activity.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFiveSectionsAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is expected to be the single view MainActivity set as its content, so it is
        // child 0 of android.R.id.content.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] ids = {"476308", "476311", "476314", "476315", "476318"};
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            // Titles are looked up by resource name, so ids must stay in the adapter's order.
            int title = activity.getResources().getIdentifier("Audio" + ids[i] + "_activity_title", "string",
                    activity.getPackageName());
            assertEquals(activity.getString(title), list.getAdapter().getItem(i));
        }
        // Position 3 is the fourth id, 476315, so the started intent must name Audio476315.
        Shadows.shadowOf(list).performItemClick(3);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dalveto.ringtonesmlhero.Audio476315", started.getComponent().getClassName());
    }
}
