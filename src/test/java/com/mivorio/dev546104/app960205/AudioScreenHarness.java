/*
 * Runs an audio screen as the app would and offers the checks that every audio screen test shares.
 * The constructor builds the two services once and wires every bindService call to their binders.
 * open() then starts the screen from the root list. idle() is the pump between actions: it runs
 * the main looper, hands each started service intent to the live service or to a freshly built
 * IntentService, and repeats until no work is left. The helpers for context menus, info dialogs,
 * tag metadata and status servers all rely on idle() to reach a settled state before they read
 * views. Call close() after each test to destroy both services.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs an audio screen as the app does under Robolectric: opened from the root screen's list, bound
 * to a live AudioService and AudioCacheService, with every service intent the app starts handed to
 * its service (IntentServices run their work at once), and the main looper idled in between.
 */
final class AudioScreenHarness {
    /**
     * All bindings and started-service intents are recorded on this one application shadow, which
     * idle() reads.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * Increases with every delivery to either service, so each onStartCommand gets its own start
     * id, as the system would give.
     */
    private int startId;

    AudioScreenHarness() {
        // Without mounted storage, downloads are refused (see CacheTest's no-storage case), so the
        // cache could not be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source plays for 3 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Created but not started; starts happen only through deliver().
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bindService to AudioService now gets the binder of this controller's instance, so
        // the screen and the test talk to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        // Matches on the intent, not only on the component, which is the form the screens use to
        // bind the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    /**
     * Taps the screen's entry on the root screen and starts the activity that the tap asks for.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        // The row index is the screen's place in Activity000.SCREENS. A screen missing from that
        // array gives -1, and then no activity is started.
        shadowOf(root.getListView()).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(screen));
        Intent intent = shadowOf(root).getNextStartedActivity();
        // setup() runs create, start, post-create, resume and visible before the first idle().
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    AudioService audioService() {
        return audio.get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * The job all audio screens share: the list shows the titles; a tap on the first row plays it
     * with its title and time, and a tap on its notification would open this screen; pause, then
     * next plays the second track.
     */
    void listPlaysPausesAndMovesOn(Activity screen, RecyclerView recycler, String[] titles) {
        ListView rows = (ListView) recycler.getChildAt(0);
        // The adapter must hold exactly one row per title.
        assertEquals(titles.length, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(titles[0], ((TextView) first.findViewById(android.R.id.text1)).getText().toString());

        first.performClick();
        idle();
        AudioService service = audioService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[0], text(screen, R.id.track_title));
        // The total time comes from the media info provider: 3000 ms formats as "0:03".
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The PendingIntent of the foreground notification is opened to check that it targets this
        // screen and carries the fromNotification flag.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The current item must be the same object as playlist item 1, not only an equal one.
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertEquals(titles[1], text(screen, R.id.track_title));
    }

    /**
     * Plays the first row and pauses it, which blinks the time; once the screen is left and
     * destroyed, the time blinks no more.
     */
    void blinkingStopsWhenThePausedScreenIsDestroyed(ActivityController<? extends Activity> controller, RecyclerView recycler) {
        ListView rows = (ListView) recycler.getChildAt(0);
        rows.getAdapter().getView(0, null, rows).performClick();
        idle();
        click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);
        // The visibility is read only after destroy, so a blink caused by the last pause before
        // destroy does not count.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        // The time stays unchanged only if no blink toggle falls in these 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1).plusMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    /**
     * The context menu of the row at position, as a long press opens it.
     */
    static ContextMenu contextMenu(Activity screen, RecyclerView recycler, int position) {
        ListView rows = (ListView) recycler.getChildAt(0);
        View row = rows.getAdapter().getView(position, null, rows);
        // A bare menu builder replaces a real long press. The row's own listener fills it in, with
        // null menu info.
        ContextMenu menu = new ContextMenuBuilder(screen);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return menu;
    }

    /**
     * The menu's entry with that title, or null.
     */
    static MenuItem entry(Activity screen, ContextMenu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            // Matching on the resolved title string means a rename of the resource text follows
            // into the lookup.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Gives a bundled asset tags as MediaMetadataRetriever reads them: key, value, key, value...
     * Returns the asset's data source.
     */
    static DataSource tag(Activity screen, String asset, Object... tags) throws IOException {
        // Every file descriptor is now named "asset@" plus its offset. The source built below uses
        // the same form, so the player and the retriever both find the tags by that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = screen.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
            // Tags come in pairs: an Integer key, then a String value. An odd count fails at
            // tags[i + 1].
            for (int i = 0; i < tags.length; i += 2) {
                ShadowMediaMetadataRetriever.addMetadata(source, (Integer) tags[i], (String) tags[i + 1]);
            }
            return source;
        }
    }

    /**
     * Picks "Track info" in the row's context menu and waits for the info dialog that the lookup
     * shows. Robolectric prepares a managed dialog only when it creates it (Android prepares it on
     * every show), so an earlier info dialog is removed first.
     */
    Dialog trackInfo(Activity screen, RecyclerView recycler, int row) throws InterruptedException {
        // This must come before the selection, so that the lookup's result builds a new dialog.
        screen.removeDialog(2);
        screen.onContextItemSelected(entry(screen, contextMenu(screen, recycler, row), R.string.audio_context_menu_track_info));
        return awaitTrackInfo();
    }

    /**
     * Waits for the info dialog that a lookup already asked for shows.
     */
    Dialog awaitTrackInfo() throws InterruptedException {
        // At most 200 passes of 50 ms, about 10 s, for a lookup that runs off the main thread and
        // then posts its dialog.
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the info dialog apart from any other dialog that is
            // showing, such as a progress dialog.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            // The sleep gives the lookup thread time; idle() alone would not wait for it.
            Thread.sleep(50);
        }
        throw new AssertionError("no track info");
    }

    /**
     * The text of a field of the info dialog, null while the field is hidden.
     */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden covers both INVISIBLE and GONE; only VISIBLE returns text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * A loopback server whose /7.html, a SHOUTcast status page, holds line; it counts the requests.
     */
    static HttpServer statusServer(String line, AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before answering, so a test reads the count of requests made, whether or not
            // they were read to the end.
            requests.incrementAndGet();
            byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Runs what is due on the main looper and the services started meanwhile, until nothing is left.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each delivery can post main-looper work and start more services, so the loop runs until
        // a pass finds no started service.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Goes to the live instance built in the constructor, so state set by earlier starts
            // is kept.
            audio.get().onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists bindService intents as started too; the screens bind it without an action.
            if (intent.getAction() != null) {
                cache.get().onStartCommand(intent, 0, ++startId);
            }
        } else {
            // Any other service is treated as an IntentService: a new instance for each intent,
            // with its work run at once on this thread.
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                // getDeclaredMethod finds onHandleIntent only when the class itself declares it,
                // not when it only inherits it. Otherwise this fails with "cannot run".
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                // onHandleIntent is protected, so it is made accessible before the call.
                work.setAccessible(true);
                work.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("cannot run " + name, e);
            }
        }
    }

    void close() {
        audio.destroy();
        cache.destroy();
    }
}
