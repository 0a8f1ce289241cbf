/*
 * Tests MetadataFetchTask against a local server whose only handler sits at /7.html. Each fetch
 * passes another path, yet that handler must run for the User-Agent to be recorded, so the task is
 * expected to request the status page itself; removing the handler turns the same fetch into an
 * HTTP error. fetch() waits for the background work and then idles the main looper, so results
 * sent to the callback are in got before assertions run.
 */
package com.mivorio.dev546104.app960205;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Set before each fetch; the handler wraps nothing itself and serves it as is.
     */
    private String page;
    private String userAgent;
    /**
     * Callback results in arrival order: ShoutcastInfo objects, error codes, or null.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void fetch(MetadataFetchTask task, String path) throws Exception {
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Waits up to 10 s for the background work, then idles the main looper so the result
        // callbacks, which the task posts there, have run.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastInfo status(String body) throws Exception {
        // The status line is wrapped in a minimal page body, as the server's status page serves
        // it.
        page = "<html><body>" + body + "</body></html>";
        fetch(new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
            @Override
            public void onGotMetadata(ShoutcastInfo info) {
                got.add(info);
            }

            @Override
            public void onMetadataError(Exception e) {
                // An error here turns into a test failure, since these cases expect only a parsed
                // result.
                throw new AssertionError(e);
            }
        }), "/;stream.mp3");
        return (ShoutcastInfo) got.get(0);
    }

    @Test
    public void liveStatusPageIsParsed() throws Exception {
        // Comma-separated fields in order: current listeners 12, status 1, peak 30, maximum 100,
        // unique 9, bitrate 128; everything after the sixth comma, commas included, is the song
        // title.
        ShoutcastInfo info = status("12,1,30,100,9,128,song title, with comma");
        assertEquals("Mozilla/5.0", userAgent);
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("song title, with comma", info.getSongTitle());
    }

    @Test
    public void badPageAndHttpErrorReachThePlayerListenerWithTheirCodesThenTheEmptyInfo() throws Exception {
        page = "<html><body>Not found</body></html>";
        MetadataFetchTask.PlayerListener listener = new MetadataFetchTask.PlayerListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                got.add(info);
            }

            @Override
            public void onError(String url, int code) {
                got.add(code);
            }
        };
        // A page with no status numbers is expected to give onError with -1 and then onResult with
        // the empty info.
        fetch(new MetadataFetchTask(listener), "/");
        server.removeContext("/7.html");
        // With the handler removed the server answers with an error status; the listener is
        // expected to get -3 and then the empty info again.
        fetch(new MetadataFetchTask(listener), "/");
        assertEquals(List.of(-1, ShoutcastInfo.empty(), -3, ShoutcastInfo.empty()), got);
    }

    @Test
    public void failedLookupGivesNullToACallbackWithoutErrorMethod() throws Exception {
        server.removeContext("/7.html");
        // A placeholder so set(0) works; afterwards a null in slot 0 proves the callback ran with
        // null.
        got.add("unset");
        // A plain Task.Callback has no error method, so a failed lookup reaches it as a null
        // result.
        fetch(new MetadataFetchTask((Task.Callback<ShoutcastInfo>) info -> got.set(0, info)), "/");
        assertNull(got.get(0));
    }
}
