package com.mivorio.dev546104.app960205;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio521068Test {
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Audio521068 screen;

    /** A loopback server answering every path with body; live streams' status pages are /7.html. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") ? "<body>0,0,5,100,0,0,</body>" : "not really audio").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        screen = harness.open(Audio521068.class).get();
    }

    @After
    public void close() {
        harness.close();
        server.stop(0);
    }

    private ListView rows() {
        return (ListView) screen.recyclerView.getChildAt(0);
    }

    /** Points the row's item at the loopback server. */
    private AudioItem served(int row) {
        AudioItem item = (AudioItem) ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(row);
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
        return item;
    }

    /** Long-presses the row and picks the context menu entry with the title res. */
    private void pick(int row, int res) {
        View view = rows().getAdapter().getView(row, null, rows());
        ContextMenu menu = new ContextMenuBuilder(screen);
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(res))) {
                screen.onContextItemSelected(item);
                harness.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(res));
    }

    /**
     * Asks for the row's track info and waits for the info dialog. Robolectric prepares a managed
     * dialog only when it creates it, so the info dialog of an earlier request is removed first.
     */
    private Dialog trackInfo(int row) throws Exception {
        screen.removeDialog(2);
        pick(row, R.string.audio_context_menu_track_info);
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.idle();
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysPausesAndMovesOn() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio521068_track_titles);
        assertEquals(titles.length, rows().getAdapter().getCount());
        View first = rows().getAdapter().getView(0, null, rows());
        assertEquals(titles[0], ((TextView) first.findViewById(android.R.id.text1)).getText().toString());

        first.performClick();
        harness.idle();
        AudioService service = harness.audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertEquals(titles[1], text(R.id.track_title));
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
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        dialog = trackInfo(0);
        assertEquals("Tagged tone", shown(dialog, R.id.title_text));
        assertEquals("The Oscillators", shown(dialog, R.id.artist_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.description_text));
    }

    @Test
    public void anOfflineLiveStreamIsAskedOnceAndThenShownFromItsItem() throws Exception {
        AudioItem live = served(4);
        Dialog dialog = trackInfo(4);
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));
        assertEquals(live.url, screen.lastBadHtml);

        dialog = trackInfo(4);
        assertEquals(1, requests.get());
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(live.title, shown(dialog, R.id.title_text));
    }

    @Test
    public void aRemoteFileIsDownloadedForOfflineAndDeletedFromItsMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService cache = harness.cache.get();
        String url = served(3).url;
        pick(3, R.string.audio_context_menu_download);
        assertTrue(cache.isCached(url));

        pick(3, R.string.audio_context_menu_delete_download);
        assertFalse(cache.isCached(url));
    }
}
