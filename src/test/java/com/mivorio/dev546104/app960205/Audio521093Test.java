package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio521093Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();

    @After
    public void close() {
        harness.close();
    }

    /**
     * The track-info helpers keep the item's own title and take artist, album and year from the
     * asset's tags.
     */
    @Test
    public void rootScreenOpensThePlaylistWhichPlaysAndShowsTrackInfo() throws Exception {
        Audio521093 screen = harness.open(Audio521093.class).get();
        ListView rows = (ListView) screen.recyclerView.getChildAt(0);
        String[] titles = screen.getResources().getStringArray(R.array.Audio521093_track_titles);
        assertEquals(titles.length, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(titles[0], ((TextView) first.findViewById(android.R.id.text1)).getText().toString());

        first.performClick();
        harness.idle();
        assertEquals(AudioService.PlaybackState.Playing, harness.audioService().getPlaybackState());
        assertEquals(titles[0], AudioScreenHarness.text(screen, R.id.track_title));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio521093/track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        }
        MenuItem info = AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 0), R.string.audio_context_menu_track_info);
        screen.onContextItemSelected(info);
        screen.currentInfoTask.get(10, TimeUnit.SECONDS);
        harness.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Oscillators", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }
}
