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
    static final Class<?>[] SCREENS = {Website726950.class, Audio521044.class, Audio521093.class};
    static final int[] TITLES = {R.string.Website726950_activity_title, R.string.Audio521044_activity_title, R.string.Audio521093_activity_title};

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
