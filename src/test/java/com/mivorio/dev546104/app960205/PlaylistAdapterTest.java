/*
 * Checks that PlaylistAdapter shows each track in a row, marks the current track as activated,
 * forwards row clicks and context-menu requests with the row's position, and empties when its
 * playlist is cleared. The adapter is set on a RecyclerView whose first child is expected to be a
 * ListView, and rows are built straight from that list's adapter through getView, with no layout
 * pass.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheirTrackMarkTheCurrentOneAndPassOnClicksAndMenus() {
        Context context = RuntimeEnvironment.getApplication();
        // Two asset tracks, t0.mp3 and t1.mp3, each reusing the file name as title and
        // description; index 1 is made current.
        Playlist playlist = PlaylistTest.playlist(2);
        playlist.setCurrentIndex(1);
        // -2 marks "not called", distinct from every row position and from -1.
        int[] clicked = {-2, -2};
        PlaylistAdapter adapter = new PlaylistAdapter(context, position -> clicked[0] = position,
                (menu, position) -> clicked[1] = position, playlist, android.R.layout.simple_list_item_2);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setAdapter(adapter);
        ListView list = (ListView) recycler.getChildAt(0);
        ListAdapter rows = list.getAdapter();
        View row = rows.getView(1, null, list);
        assertEquals("t1.mp3", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The second text line shows the description, which the helper playlist sets to the file
        // name too.
        assertEquals("t1.mp3", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertTrue(row.isActivated());
        assertFalse(rows.getView(0, null, list).isActivated());
        row.performClick();
        // Calls the row's context-menu listener by hand with a null menu and menu info; only the
        // position is expected to reach the menu callback.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(null, row, null);
        assertEquals(1, clicked[0]);
        assertEquals(1, clicked[1]);

        adapter.setPlaylist(null);
        // The same ListAdapter obtained earlier reports no rows once the playlist is null.
        assertEquals(0, rows.getCount());
    }
}
