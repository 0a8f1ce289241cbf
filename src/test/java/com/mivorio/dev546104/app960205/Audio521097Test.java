/*
 * Tests the Audio521097 screen end to end under Robolectric, opened through AudioScreenHarness the
 * way the root screen opens it. A loopback HttpServer stands in for the remote side. It answers
 * /7.html with one status line and /episode.mp3 with a short body, so the info lookup and the
 * download work without a network. Before each test, track URLs are pointed at that server by
 * changing the items of the playlist that AudioService holds, which the screen reads too. The
 * harness idles the main looper and hands out started services after each action, so every
 * assertion sees the finished result.
 */
package com.mivorio.dev546104.app960205;

import static com.mivorio.dev546104.app960205.AudioScreenHarness.shown;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio521097Test {
    /**
     * A new harness for each test instance, so the services it builds and binds are never shared
     * between tests.
     */
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private HttpServer server;
    private Audio521097 screen;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port; serve() later reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The live-info test expects this line read as: first field 12 as listeners, fifth field 9
        // as unique listeners, fourth field 100 as maximum, and the last field as the song title.
        server.createContext("/7.html", exchange -> send(exchange, "<html><body>12,1,30,100,9,128,Morning show</body></html>"));
        server.createContext("/episode.mp3", exchange -> send(exchange, "not really audio"));
        server.start();
        // Background tasks (track info, cache sync, file delete) run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must come after overrideExecutor, since opening the screen can already start background
        // tasks.
        screen = harness.open(Audio521097.class).get();
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        // Both paths answer audio/mpeg, so a download of /episode.mp3 is accepted whatever its
        // body is.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void close() {
        harness.close();
        server.stop(0);
        // Registration is static on the class, so the cache of audio_cache.dat would otherwise
        // carry into the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private View row(int position) {
        // The RecyclerView holds the ListView as its first child. The row is a fresh view from the
        // adapter, not the one on screen, but its click and context-menu listeners still act on
        // the screen.
        ListView list = (ListView) screen.playlistView.getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    private void click(View view) {
        view.performClick();
        harness.idle();
    }

    private MenuItem contextItem(int position, int title) {
        return AudioScreenHarness.entry(screen, AudioScreenHarness.contextMenu(screen, screen.playlistView, position), title);
    }

    private void select(int position, int title) {
        screen.onContextItemSelected(contextItem(position, title));
        harness.idle();
    }

    /** Points a track of the screen's playlist (the one the service holds) at the loopback server. */
    private void serve(int position, String path) {
        // Only the host and port matter for the live-stream lookup, since /live has no context and
        // the status text comes from /7.html on the same server.
        harness.audioService().getPlaylist().getItem(position).url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        harness.listPlaysPausesAndMovesOn(screen, screen.playlistView, screen.getResources().getStringArray(R.array.Audio521097_track_titles));
    }

    @Test
    public void trackInfoShowsABundledTracksOwnTextsAndALiveStreamsListeners() throws Exception {
        // Track 0 is bundled, so its title and description come from the app's own texts and no
        // request is made.
        Dialog asset = harness.trackInfo(screen, screen.playlistView, 0);
        assertEquals("First tone", shown(asset, R.id.title_text));
        assertEquals("A tone bundled with the app", shown(asset, R.id.description_text));

        serve(4, "/live");
        Dialog live = harness.trackInfo(screen, screen.playlistView, 4);
        // The listener lines are taken from odd indexes (1 and 3) of the shoutcast text; the even
        // lines are not checked.
        String[] lines = shown(live, R.id.shoutcast_text).split(System.lineSeparator());
        // The title field joins the track title and the server's song title with a blank line
        // between.
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Morning show", shown(live, R.id.title_text));
        assertEquals("Listeners: 12 (9 unique)", lines[1]);
        assertEquals("Maximum listeners: 100", lines[3]);
    }

    @Test
    public void shareTellsTheTrackWithArtistAlbumYearAndTheAddressOfARemoteFile() {
        AudioItem remote = harness.audioService().getPlaylist().getItem(3);
        remote.artist = "Band";
        remote.year = "1999";
        // The shared text takes the artist and year from the item just changed, so it reads
        // "(Band, 1999)".
        select(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote episode (Band, 1999) https://example.com/Audio521097/episode.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share acts on the track that is playing, so row 0 is played first; with
        // no artist or year and no remote address, only the title remains.
        click(row(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to First tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteFileIsDownloadedForOfflineUseAndDeleted() {
        // The bundled track and the live stream offer no download entry, so entry() finds nothing
        // and returns null.
        assertNull(contextItem(0, R.string.audio_context_menu_download));
        assertNull(contextItem(4, R.string.audio_context_menu_download));
        serve(3, "/episode.mp3");
        // The URL is read after serve() changes it, since the cache keys its entries by that exact
        // address.
        String url = harness.audioService().getPlaylist().urlAt(3);
        select(3, R.string.audio_context_menu_download);
        // The download ran when idle() delivered the DOWNLOAD intent and the downloader it
        // started.
        AudioCacheService cache = harness.cache.get();
        assertTrue(cache.isCached(url));
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        select(3, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }
}
