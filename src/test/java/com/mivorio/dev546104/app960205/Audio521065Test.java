package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio521065Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();

    @After
    public void close() {
        harness.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The info dialog takes the title and description from the item (the helper's rule) and the rest from the tags. */
    @Test
    public void rootScreenOpensThePlaylistWhichPlaysAndShowsTrackInfo() throws Exception {
        Audio521065 screen = harness.open(Audio521065.class).get();
        ListView rows = (ListView) screen.recyclerView.getChildAt(0);
        String[] titles = screen.getResources().getStringArray(R.array.Audio521065_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio521065_track_descriptions);
        assertEquals(titles.length, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(titles[0], text(first, android.R.id.text1));

        first.performClick();
        harness.idle();
        assertEquals(AudioService.PlaybackState.Playing, harness.audioService().getPlaybackState());
        assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio521065/track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        }
        ContextMenu menu = new ContextMenuBuilder(screen);
        shadowOf(first).getOnCreateContextMenuListener().onCreateContextMenu(menu, first, null);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        screen.onContextItemSelected(info);
        screen.currentInfoTask.get(10, TimeUnit.SECONDS);
        harness.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Oscillators", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(descriptions[0], text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
