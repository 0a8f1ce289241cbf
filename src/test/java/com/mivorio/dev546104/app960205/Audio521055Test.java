/*
 * Runs the shared playback and blinking checks on the Audio521055 screen. It then checks that
 * track info for the live stream reads a SHOUTcast status page from a loopback server, while track
 * info for a remote file asks for no page.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio521055Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        Audio521055 screen = harness.open(Audio521055.class).get();
        harness.listPlaysPausesAndMovesOn(screen, screen.recyclerView, screen.getResources().getStringArray(R.array.Audio521055_track_titles));
    }

    @Test
    public void blinkingStopsWhenThePausedScreenIsDestroyed() {
        ActivityController<Audio521055> controller = harness.open(Audio521055.class);
        harness.blinkingStopsWhenThePausedScreenIsDestroyed(controller, controller.get().recyclerView);
    }

    /**
     * The live stream's info comes from its status page, a remote file's from its tags.
     */
    @Test
    public void trackInfoReadsTheStatusPageOfALiveStreamAndNotOfARemoteFile() throws Exception {
        AtomicInteger statusPages = new AtomicInteger();
        // statusServer serves this line and counts requests in statusPages. In field order it
        // reads 12 current listeners, status 1, peak 30, max 100, 9 unique, 128 kbit/s, and the
        // title "Morning show".
        HttpServer server = AudioScreenHarness.statusServer("12,1,30,100,9,128,Morning show", statusPages);
        try {
            Audio521055 screen = harness.open(Audio521055.class).get();
            // The screen and the service share one playlist; its remote and live tracks are pointed at the server.
            Playlist playlist = harness.audioService().getPlaylist();
            playlist.getItem(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
            playlist.getItem(4).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

            String sep = System.lineSeparator();
            // Row 4 is the live stream, and its info text is built from the parsed line, with
            // status 1 shown as online.
            harness.trackInfo(screen, screen.recyclerView, 4);
            assertEquals("The stream is online" + sep + "Listeners: 12 (9 unique)" + sep + "Peak listeners: 30" + sep
                    + "Maximum listeners: 100" + sep + "Bitrate: 128 kbit/s", screen.trackInfoShoutcast);
            // The song title follows the stream's title after a blank line.
            assertEquals("Live stream" + sep + sep + "Morning show", screen.trackInfoTitle);

            // Row 3 is the remote file: its SHOUTcast text is empty, and the count staying at 1
            // shows only the live row asked for a page.
            harness.trackInfo(screen, screen.recyclerView, 3);
            assertEquals("", screen.trackInfoShoutcast);
            assertEquals(1, statusPages.get());
        } finally {
            server.stop(0);
        }
    }
}
