/*
 * Shows a list of screen titles and opens the screen that was tapped. SCREENS and TITLES are
 * parallel arrays. onCreate resolves TITLES to strings for an ArrayAdapter, and onListItemClick
 * uses the tapped row's position to pick the activity class at the same index of SCREENS.
 */
package com.mivorio.dev546104.app960205;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists the app's screens by title and starts the one tapped.
 */
public class Activity000 extends ListActivity {
    /**
     * Row i of the list launches SCREENS[i], so both arrays must keep the same length and order. A
     * title without a matching class would throw ArrayIndexOutOfBoundsException when its row is
     * tapped.
     */
    static final Class<?>[] SCREENS = {Website726950.class, Audio520967.class, Audio521044.class, Audio521055.class, Audio521065.class, Audio521068.class, Audio521071.class, Audio521079.class, Audio521093.class, Audio521097.class};
    static final int[] TITLES = {R.string.Website726950_activity_title, R.string.Audio520967_activity_title, R.string.Audio521044_activity_title, R.string.Audio521055_activity_title, R.string.Audio521065_activity_title, R.string.Audio521068_activity_title, R.string.Audio521071_activity_title, R.string.Audio521079_activity_title, R.string.Audio521093_activity_title, R.string.Audio521097_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
