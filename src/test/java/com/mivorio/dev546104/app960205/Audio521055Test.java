package com.mivorio.dev546104.app960205;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio521055Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private Audio521055 screen;

    @After
    public void close() {
        harness.close();
    }

    private View row(int position) {
        ListView rows = (ListView) screen.recyclerView.getChildAt(0);
        return rows.getAdapter().getView(position, null, rows);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        harness.idle();
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        screen = harness.open(Audio521055.class).get();
        String[] titles = screen.getResources().getStringArray(R.array.Audio521055_track_titles);
        assertEquals(titles.length, ((ListView) screen.recyclerView.getChildAt(0)).getAdapter().getCount());
        assertEquals(titles[4], ((TextView) row(4).findViewById(android.R.id.text1)).getText().toString());

        click(row(0));
        AudioService service = harness.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen.findViewById(R.id.next));
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertEquals(titles[1], text(R.id.track_title));
    }

    /** Picks "Track info" in a row's context menu; returns the stream block of the dialog it opens. */
    private String trackInfo(int position) {
        View view = row(position);
        ContextMenu menu = new ContextMenuBuilder(screen);
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        screen.onContextItemSelected(info);
        harness.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return screen.trackInfoShoutcast;
    }

    @Test
    public void trackInfoReadsTheStatusPageOfALiveStreamAndNotOfARemoteFile() throws Exception {
        AtomicInteger statusPages = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPages.incrementAndGet();
            byte[] body = "<html><body>12,1,30,100,9,128,Morning show</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The info tasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            screen = harness.open(Audio521055.class).get();
            // The screen and the service share one playlist; its remote and live tracks are pointed at the server.
            Playlist playlist = harness.audioService().getPlaylist();
            playlist.getItem(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
            playlist.getItem(4).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

            String sep = System.lineSeparator();
            assertEquals("The stream is online" + sep + "Listeners: 12 (9 unique)" + sep + "Peak listeners: 30" + sep
                    + "Maximum listeners: 100" + sep + "Bitrate: 128 kbit/s", trackInfo(4));
            assertEquals("Live stream" + sep + sep + "Morning show", screen.trackInfoTitle);

            assertEquals("", trackInfo(3));
            assertEquals(1, statusPages.get());
        } finally {
            server.stop(0);
        }
    }
}
