/*
 * Exercises the Audio521044 playlist screen through an AudioScreenHarness that each test opens
 * screens with and that is closed afterwards. Besides the shared playback and blinking checks, it
 * follows a remote track from download through cached playback to deletion. It also cancels a
 * download mid-transfer against a loopback HTTP server, and checks the track-info dialog both when
 * tags are found and when reading them fails.
 */
package com.mivorio.dev546104.app960205;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev546104.app960205.AudioScreenHarness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio521044Test {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own harness, which
     * close() ends afterwards.
     */
    private final AudioScreenHarness harness = new AudioScreenHarness();

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        Audio521044 screen = harness.open(Audio521044.class).get();
        // The shared check receives this screen's list and the titles it must show, read from the
        // resources.
        harness.listPlaysPausesAndMovesOn(screen, screen.recyclerView, screen.getResources().getStringArray(R.array.Audio521044_track_titles));
    }

    @Test
    public void blinkingStopsWhenThePausedScreenIsDestroyed() {
        ActivityController<Audio521044> controller = harness.open(Audio521044.class);
        harness.blinkingStopsWhenThePausedScreenIsDestroyed(controller, controller.get().recyclerView);
    }

    /**
     * The download is handed to FileDownloader (which a test may not run: the URL is a placeholder);
     * its DOWNLOADED broadcast is answered as FileDownloader answers it. Download and play then plays
     * the downloaded file.
     */
    @Test
    public void aRemoteTrackIsDownloadedForOfflinePlayedFromTheFileAndDeleted() throws Exception {
        Audio521044 screen = harness.open(Audio521044.class).get();
        // The track at index 3 is the remote one, and the downloader must be asked for its URL.
        String url = screen.getResources().getStringArray(R.array.Audio521044_track_files)[3];
        // Choosing Download only starts FileDownloader with FROM_URI and TO_PATH extras, which the
        // next lines read back from the recorded service intent.
        screen.onContextItemSelected(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3), R.string.audio_context_menu_download));
        Intent request = shadowOf(harness.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertEquals(url, request.getStringExtra("com.mivorio.dev546104.app960205.extra.FROM_URI"));
        File file = new File(request.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH"));
        file.getParentFile().mkdirs();
        // The file is written at the requested path so that the DOWNLOADED broadcast refers to a
        // file that exists.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Copying the request keeps its FROM_URI and TO_PATH extras in the broadcast.
        Intent done = new Intent(request).setAction("com.mivorio.dev546104.app960205.FileDownloader.broadcast.DOWNLOADED");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(done.addCategory(Intent.CATEGORY_DEFAULT));
        // The local broadcast is queued, not handled at once, so the harness idles before the
        // cache is checked.
        harness.idle();
        assertTrue(harness.cache.get().isCached(url));

        // With the file cached, Download and play must make item 3 current, play it from the file
        // rather than streaming, and leave the cache service out of the foreground.
        screen.onContextItemSelected(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3), R.string.audio_context_menu_download_and_play));
        harness.idle();
        assertSame(harness.audioService().getPlaylist().getItem(3), harness.audioService().getCurrentItem());
        assertFalse(harness.audioService().isStreaming());
        assertTrue(shadowOf(harness.cache.get()).isForegroundStopped());

        screen.onContextItemSelected(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3), R.string.audio_context_menu_delete));
        // Deletion is not finished when the menu choice returns, so the test polls for up to 50 ×
        // 100 ms = 5 s until the file is gone, then idles so the cache takes in the change.
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
        }
        harness.idle();
        assertFalse(file.exists());
        assertFalse(harness.cache.get().isCached(url));
    }

    /**
     * The loopback server sends 1 MiB, waits for the cancel, then 2 MiB more, so that the download's
     * progress check (every 2 MiB) comes after the cancel.
     */
    @Test
    public void aRunningDownloadIsCancelledFromTheMenu() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back through getAddress(). A
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            requested.countDown();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 3 << 20 is 3 MiB, the announced length. Of this, 1 << 20 is sent first and 2 << 20
            // after the cancel.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                // The handler blocks here until the test cancels, or for at most 10 s, so the
                // download stays held after its first MiB.
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        server.start();
        try {
            Audio521044 screen = harness.open(Audio521044.class).get();
            AudioItem track = harness.audioService().getPlaylist().getItem(3);
            // The URL is changed on the service's playlist item, so the menu's download fetches
            // from the loopback server.
            track.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            // Before a download starts, the menu has no Cancel download entry, and entry() then
            // gives null.
            assertNull(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3), R.string.audio_context_menu_cancel_download));
            screen.onContextItemSelected(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3), R.string.audio_context_menu_download));
            // FileDownloader works on its own thread, and takes the cancel on the main thread.
            Intent request = shadowOf(harness.app).getNextStartedService();
            // create() gives a created service that is not started, so its download is run by hand
            // on the worker thread below.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // Waiting until the server has the request ensures the cancel arrives while the
            // download is running.
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            screen.onContextItemSelected(AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3), R.string.audio_context_menu_cancel_download));
            // The intent that the cancel choice started is delivered by hand to the already
            // running service. Start id 2 follows the first request.
            downloader.onStartCommand(shadowOf(harness.app).getNextStartedService(), 0, 2);
            // Releasing the server lets the worker read on to its next check, and join() then
            // waits for onHandleIntent to return.
            cancelled.countDown();
            worker.join();
            harness.idle();
            // A cancelled download must leave neither the partial file nor a cache entry.
            assertFalse(new File(request.getStringExtra("com.mivorio.dev546104.app960205.extra.TO_PATH")).exists());
            assertFalse(harness.cache.get().isCached(track.url));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        Audio521044 screen = harness.open(Audio521044.class).get();
        // tag() gives the asset these tag values, as the shadowed retriever will report them when
        // track 0 is read.
        AudioScreenHarness.tag(screen, "Audio521044/track1.wav", METADATA_KEY_TITLE, "Tagged tone", METADATA_KEY_ARTIST, "The Oscillators",
                METADATA_KEY_ALBUM, "Sines", METADATA_KEY_YEAR, "1999");
        Dialog dialog = harness.trackInfo(screen, screen.recyclerView, 0);
        assertEquals("Tagged tone", shown(dialog, R.id.title_text));
        assertEquals("The Oscillators", shown(dialog, R.id.artist_text));
        assertEquals("Sines", shown(dialog, R.id.album_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        // No description tag is given, and once tags are found the item's own description is not
        // shown either.
        assertNull(shown(dialog, R.id.description_text));
    }

    @Test
    public void failedTrackInfoLookupShowsTheItemsOwnTexts() throws Exception {
        Audio521044 screen = harness.open(Audio521044.class).get();
        // Called without pairs, tag() returns the asset's data source, and the retriever is made
        // to throw for it.
        ShadowMediaMetadataRetriever.addException(AudioScreenHarness.tag(screen, "Audio521044/track1.wav"), new IllegalArgumentException("unreadable"));
        Dialog dialog = harness.trackInfo(screen, screen.recyclerView, 0);
        // When reading fails, the dialog falls back to the item's title and description from the
        // arrays, and fields that only tags can supply stay empty.
        assertEquals(screen.getResources().getStringArray(R.array.Audio521044_track_titles)[0], shown(dialog, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio521044_track_descriptions)[0], shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
    }
}
