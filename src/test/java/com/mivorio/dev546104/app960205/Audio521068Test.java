/*
 * Tests the Audio521068 screen, which is opened fresh before each test and closed after it. The
 * tests cover shared playback, a track whose loading fails, track info taken from the item's texts
 * or from tags, and an offline live stream. For that stream, the status page is requested once and
 * later lookups answer from the item.
 */
package com.mivorio.dev546104.app960205;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev546104.app960205.AudioScreenHarness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio521068Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private Audio521068 screen;

    @Before
    public void open() {
        // Opening in @Before means each test starts with the screen already created.
        screen = harness.open(Audio521068.class).get();
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        harness.listPlaysPausesAndMovesOn(screen, screen.recyclerView, screen.getResources().getStringArray(R.array.Audio521068_track_titles));
    }

    @Test
    public void anUnplayableTracksMessageStaysAsTheTitleAfterItStops() throws Exception {
        // Registering an IOException for the first asset's data source makes the shadowed player
        // fail when it is given that source. The descriptor is only needed to build that key, so
        // try-with-resources closes it.
        try (AssetFileDescriptor track = screen.getAssets().openFd("Audio521068/track1.wav")) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(track), new IOException("unreadable"));
        }
        // Play starts track 0, whose loading fails, so playback ends in Stopped.
        harness.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Stopped, harness.audioService().getPlaybackState());
        String title = screen.getResources().getStringArray(R.array.Audio521068_track_titles)[0];
        // After the stop, the title view keeps the unable_to_play_track message formatted with the
        // track's title instead of showing the plain title.
        assertEquals(screen.getString(R.string.unable_to_play_track, title), AudioScreenHarness.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheItemsOwnTextsForAnUntaggedFileAndTheTagsOtherwise() throws Exception {
        // The first lookup finds no tags for the asset, so the item's own texts fill the dialog.
        Dialog dialog = harness.trackInfo(screen, screen.recyclerView, 0);
        assertEquals(screen.getResources().getStringArray(R.array.Audio521068_track_titles)[0], shown(dialog, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio521068_track_descriptions)[0], shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));

        // The second lookup shows the tags registered in between, so it is not answered from the
        // first lookup's result.
        AudioScreenHarness.tag(screen, "Audio521068/track1.wav", METADATA_KEY_TITLE, "Tagged tone", METADATA_KEY_YEAR, "1999");
        dialog = harness.trackInfo(screen, screen.recyclerView, 0);
        assertEquals("Tagged tone", shown(dialog, R.id.title_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.description_text));
    }

    @Test
    public void anOfflineLiveStreamIsAskedOnceAndThenShownFromItsItem() throws Exception {
        AtomicInteger statusPages = new AtomicInteger();
        // Status 0 means the stream is offline, with peak 5 and max 100. The trailing comma leaves
        // an empty seventh field, so the line still splits into the seven parts it needs.
        HttpServer server = AudioScreenHarness.statusServer("0,0,5,100,0,0,", statusPages);
        try {
            AudioItem live = harness.audioService().getPlaylist().getItem(4);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Dialog dialog = harness.trackInfo(screen, screen.recyclerView, 4);
            assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));
            // The offline answer records the stream's URL in lastBadHtml.
            assertEquals(live.url, screen.lastBadHtml);

            // The second lookup fetches no page, since the count stays at 1. It shows no SHOUTcast
            // text and takes its title from the item.
            dialog = harness.trackInfo(screen, screen.recyclerView, 4);
            assertEquals(1, statusPages.get());
            assertNull(shown(dialog, R.id.shoutcast_text));
            assertEquals(live.title, shown(dialog, R.id.title_text));
        } finally {
            server.stop(0);
        }
    }
}
