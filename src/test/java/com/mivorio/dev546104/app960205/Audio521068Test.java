package com.mivorio.dev546104.app960205;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio521068Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private Audio521068 screen;

    @Before
    public void open() {
        screen = harness.open(Audio521068.class).get();
    }

    @After
    public void close() {
        harness.close();
    }

    /**
     * Picks "Track info" in the row's context menu and waits for the info dialog. Robolectric
     * prepares a managed dialog only when it creates it, so an earlier info dialog is removed first.
     */
    private Dialog trackInfo(int row) throws Exception {
        screen.removeDialog(2);
        screen.onContextItemSelected(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, row), R.string.audio_context_menu_track_info));
        if (screen.metadataTask != null) {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        harness.listPlaysPausesAndMovesOn(screen, screen.recyclerView, screen.getResources().getStringArray(R.array.Audio521068_track_titles));
    }

    @Test
    public void trackInfoShowsTheItemsOwnTextsForAnUntaggedFileAndTheTagsOtherwise() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals(screen.getResources().getStringArray(R.array.Audio521068_track_titles)[0], shown(dialog, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio521068_track_descriptions)[0], shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio521068/track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        dialog = trackInfo(0);
        assertEquals("Tagged tone", shown(dialog, R.id.title_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.description_text));
    }

    @Test
    public void anOfflineLiveStreamIsAskedOnceAndThenShownFromItsItem() throws Exception {
        AtomicInteger statusPages = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPages.incrementAndGet();
            byte[] body = "<html><body>0,0,5,100,0,0,</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AudioItem live = harness.audioService().getPlaylist().getItem(4);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Dialog dialog = trackInfo(4);
            assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));
            assertEquals(live.url, screen.lastBadHtml);

            dialog = trackInfo(4);
            assertEquals(1, statusPages.get());
            assertNull(shown(dialog, R.id.shoutcast_text));
            assertEquals(live.title, shown(dialog, R.id.title_text));
        } finally {
            server.stop(0);
        }
    }
}
