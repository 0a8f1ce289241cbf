/*
 * Drives the playlist manager service through SAVE, LOAD, EXPAND and CANCEL intents and reads each
 * outcome from the shared PlaylistStatus and the static current playlist. A local HttpServer on a
 * free port serves a good feed, a malformed one, and a slow one that signals when it is asked for
 * and then waits for the test to release it, which lets a cancel land mid-fetch. manager() wraps
 * the service so its string arrays come from the test, and most intents go straight to
 * onHandleIntent on the test thread, so each finishes before the status is read.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio521044_PlaylistManager handling the intents its screen sends. The EXPAND arrays come from
 * the test (resource ids 1 to 4), so that a feed entry can point at the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for every extra key the manager reads.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app960205.PlaylistManager.extra.";
    private static final String ID = "com.mivorio.dev546104.app960205.Audio521044";
    /**
     * Three items: Episode 2 then Episode 1 with enclosures, and one with no enclosure between
     * them; expansion is expected to keep only the two with enclosure urls, in document order,
     * with the channel title as their album.
     */
    private static final String FEED = "<rss><channel><title>Show</title>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://h/2.mp3\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 1</title><enclosure url=\"http://h/1.mp3\"/></item></channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counted down when the slow handler is reached; released lets that handler answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * Indexed by the fake resource id put in the EXPAND intent; slot 0 is never filled.
     */
    private final String[][] arrays = new String[5][];
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back through url().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> respond(exchange, FEED));
        server.createContext("/broken", exchange -> respond(exchange, "<rss><channel><item><title>x</channel>"));
        server.createContext("/slow", exchange -> {
            requested.countDown();
            try {
                // Waits at most 5 s for the test, then answers with the good feed either way.
                released.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(exchange, FEED);
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is sent up front as the fixed Content-Length.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Audio521044_PlaylistManager manager() {
        Audio521044_PlaylistManager manager = new Audio521044_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources res = super.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Returns whatever the test stored for that id, null for a slot it left
                        // empty.
                        return arrays[id];
                    }
                };
            }
        };
        // Attaches a context to the wrapped instance and runs onCreate so it can handle intents.
        return ServiceController.of(manager, null).create().get();
    }

    private static Intent intent(String action) {
        // Every intent names the same file, so SAVE and a later LOAD share it.
        return new Intent(Audio521044_PlaylistManager.getActionPrefix() + "action." + action)
                .putExtra(EXTRA + "FILENAME", "Audio521044_playlist.json");
    }

    private static PlaylistStatus status() {
        return Audio521044_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * As the screen does: the shell becomes the current playlist, then EXPAND with the four arrays
     * (titles "T<i>", descriptions "D<i>") and saving after expanding.
     */
    private Playlist expand(Audio521044_PlaylistManager manager, String[] files, String... types) {
        // The shell has no tracks, only the key, repeat mode and id that expansion is expected to
        // carry over.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.key = "Audio521044/playlist_960205_546104_521044";
        shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shell.id = ID;
        Playlist input = shell.build();
        Audio521044_PlaylistManager.setCurrentPlaylist(input);
        arrays[1] = files;
        arrays[2] = new String[files.length];
        arrays[3] = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            arrays[2][i] = "T" + i;
            arrays[3][i] = "D" + i;
        }
        arrays[4] = types;
        // Resource ids 1 to 4 select the arrays filled above.
        manager.onHandleIntent(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return input;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndCurrentTrack() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Songs");
        builder.key = "Audio521044/playlist_960205_546104_521044";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.addTracks(new String[] {"a.mp3", "http://h/b.mp3", "http://h/live"}, new String[] {"A", "B", "L"},
                new String[] {"a", "b", "l"}, new String[] {"asset", "remote", "live"}).build();
        // Index 2 is the live track, so the load must restore both the index and the live type.
        saved.setCurrentIndex(2);
        Audio521044_PlaylistManager.setCurrentPlaylist(saved);
        Audio521044_PlaylistManager manager = manager();
        manager.onHandleIntent(intent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist makes LOAD read it back from the file.
        Audio521044_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio521044_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Songs", loaded.title);
        // The folder is expected to match the first segment of the saved key.
        assertEquals("Audio521044", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        AudioItem item = loaded.getItem(1);
        assertEquals("http://h/b.mp3", item.url);
        assertEquals("B", item.title);
        assertEquals("b", item.description);
        assertEquals(AudioItem.TrackType.REMOTE, item.trackType);
        assertTrue(loaded.getCurrentItem().trackType.isLive());
    }

    @Test
    public void loadRejectsAStaleFileUnlessTheMaxAgeIsZero() throws InterruptedException {
        Audio521044_PlaylistManager manager = manager();
        // No file has been saved yet in this test, so LOAD reports NOT_FOUND.
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Audio521044_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Songs").build());
        manager.onHandleIntent(intent("SAVE"));
        Audio521044_PlaylistManager.setCurrentPlaylist(null);
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so LOAD reports
        // STALE and leaves no current playlist.
        Thread.sleep(5);
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Audio521044_PlaylistManager.getCurrentPlaylist());

        // A maximum age of 0 turns the age check off, so the same file loads as FRESH.
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandTurnsAFeedIntoItsEpisodesAndSavesTheResult() {
        // One asset plus one feed: the asset keeps its test title T0 and the feed adds its two
        // episodes, three tracks in all, saved because SAVE_AFTER_EXPANDING is set.
        expand(manager(), new String[] {"a.mp3", url("/feed")}, "asset", "feed");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio521044_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio521044", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(3, expanded.size());
        assertEquals("T0", expanded.getItem(0).title);
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://h/2.mp3", episode.url);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertEquals("Show", episode.album);
        assertEquals(AudioItem.TrackType.REMOTE, episode.trackType);
        assertEquals("http://h/1.mp3", expanded.urlAt(2));
    }

    @Test
    public void cancelDuringTheFetchEndsTheExpansion() throws InterruptedException {
        Audio521044_PlaylistManager manager = manager();
        Playlist[] input = new Playlist[1];
        // The expansion runs on a worker thread so the test thread can send CANCEL while the
        // worker is blocked on the slow feed.
        Thread worker = new Thread(() -> input[0] = expand(manager, new String[] {url("/slow")}, "feed"));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand after the server has seen the request; the handler is
        // released only afterwards.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        released.countDown();
        worker.join(5000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expansion leaves the shell it started from as the current playlist.
        assertSame(input[0], Audio521044_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelQueuedBeforeTheExpansionEndsItCancelledWithOneError() {
        Audio521044_PlaylistManager manager = manager();
        int[] errors = new int[1];
        IntentFilter filter = new IntentFilter(Audio521044_PlaylistManager.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                errors[0]++;
            }
        }, filter);
        // CANCEL arrives before EXPAND; the expansion that follows is still expected to end
        // cancelled and broadcast exactly one ERROR.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        expand(manager, new String[] {"a.mp3"}, "asset");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, errors[0]);
    }

    @Test
    public void aMalformedFeedAddsNothingAndFailsTheExpansionWhenNothingElseIsLeft() {
        expand(manager(), new String[] {"a.mp3", url("/broken")}, "asset", "feed");
        // The malformed feed adds no tracks, but the asset still counts, so the expansion keeps
        // one track.
        assertEquals(1, Audio521044_PlaylistManager.getCurrentPlaylist().size());
        Playlist input = expand(manager(), new String[] {url("/broken")}, "feed");
        // With only the malformed feed nothing is left, so the status is ERROR_EXPANDING and the
        // shell stays current.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertSame(input, Audio521044_PlaylistManager.getCurrentPlaylist());
    }
}
