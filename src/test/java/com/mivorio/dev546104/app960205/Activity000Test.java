/*
 * Starts the launcher list screen under Robolectric and checks that it shows one row per entry of
 * SCREENS, labelled from TITLES in the same order. It also checks that tapping the last row starts
 * that row's activity.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsScreensAndStartsTheTappedOne() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        // Runs the work queued on the main looper before the list is read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.getListView();
        assertEquals(Activity000.SCREENS.length, list.getCount());
        for (int i = 0; i < Activity000.SCREENS.length; i++) {
            assertEquals(activity.getString(Activity000.TITLES[i]), list.getItemAtPosition(i));
        }
        int last = Activity000.SCREENS.length - 1;
        shadowOf(list).performItemClick(last);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The click's intent is recorded rather than run, and its component must name the class at
        // the tapped position.
        assertEquals(Activity000.SCREENS[last].getName(), started.getComponent().getClassName());
    }
}
