/*
 * Tests AudioCacheService and its helper IntentServices (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver) by running each step by hand, without a harness. An action is sent to the cache
 * service with onStartCommand. The next started service intent is pulled in the order the service
 * started it. That service is built and its onHandleIntent is run on the test thread. Then the
 * main looper is idled, so results posted back reach the cache service. A loopback server serves
 * the same bytes under an audio and an HTML content type. Each test begins with mounted storage
 * and the registration for audio_cache.dat cleared.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev546104.app960205.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The prefix of every extra key the cache service and downloader read, such as FROM_URI and
     * TO_PATH.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app960205.extra.";
    /**
     * Both paths serve these same bytes, so only the Content-Type header tells the accepted answer
     * apart from the refused one.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg");
        serve("/page.mp3", "text/html; charset=utf-8");
        server.start();
        // Registration is static, so a cache left by an earlier test would otherwise be used in
        // place of loading.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is sent up front, so the body is not chunked.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Started services come out in start order, so this also checks that the expected service
        // is the next one started.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Sends DOWNLOAD as the screens do and runs the downloader it starts. */
    private void download(AudioCacheService cache, String url, PendingIntent autoplay) {
        Intent intent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        // The AUTOPLAY flag is set from whether an intent was given, so a null autoplay sends
        // false together with a null intent.
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        cache.onStartCommand(intent, 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // The downloader's result is posted to the main looper; without this the cache state would
        // not change yet.
        ShadowLooper.idleMainLooper();
    }

    private void load(ServiceController<AudioCacheService> controller) {
        // Switching files starts the loader; the load itself happens only when the loader is run
        // here.
        controller.get().switchCurrentFile("audio_cache.dat");
        Intent request = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDownloadIsPlayedSavedAndFoundAfterAReload() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        load(first);
        Intent play = new Intent("com.mivorio.dev546104.app960205.audio.action.PLAY");
        play.setClassName(app, "com.mivorio.dev546104.app960205.AudioService");
        // FLAG_IMMUTABLE is required on newer platforms. The test later checks that the PLAY
        // action of this intent is started once the download ends.
        download(first.get(), url("/song.mp3"), PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY start comes before the saver start, so both are pulled in that order.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        // The service is destroyed before the second one is built, so the second can only find the
        // download through the saved file.
        first.destroy();

        // Clearing the registration makes the second service load audio_cache.dat from disk rather
        // than reuse the first one's cache.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        load(second);
        assertTrue(second.get().isCached(url("/song.mp3")));
        assertEquals(CacheState.DOWNLOADED, second.get().getItem(url("/song.mp3")).state);
        // The saved file must hold exactly the bytes served, with nothing cut off or added.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(second.get().getPath(url("/song.mp3"))).toPath()));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        download(cache, url("/page.mp3"), null);
        assertEquals(CacheState.ERROR, cache.getItem(url("/page.mp3")).state);
        assertFalse(cache.isCached(url("/page.mp3")));
        // The cache directory must be empty afterwards, so a refused answer leaves no partial file
        // behind.
        assertEquals(0, new File(CacheSettings.directory).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndItsCachedMark() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        download(cache, url("/song.mp3"), null);
        File file = new File(cache.getPath(url("/song.mp3")));
        assertTrue(file.exists());
        // Runs the delete task inline; the idle that follows runs anything it posts to the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent delete = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        cache.onStartCommand(delete.putExtra(EXTRA + "FROM_URI", url("/song.mp3")), 0, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("/song.mp3")));
    }

    @Test
    public void aDownloadWithoutStorageLeavesTheForeground() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // startDownload returns false when storage is not mounted, and it stops the foreground it
        // had entered.
        assertFalse(cache.startDownload(url("/song.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheAddress() {
        Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/song.mp3"));
        // TO_PATH names a folder, so the file is named after the last part of the address:
        // /song.mp3 becomes song.mp3 in the cache dir.
        request.putExtra(EXTRA + "TO_PATH", app.getCacheDir().getPath());
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        assertTrue(new File(app.getCacheDir(), "song.mp3").exists());
    }

    @Test
    public void aDownloadBeforeTheFirstFileIsKeptWhenItOpens() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The download ends before any cache file is loaded, and the later load must merge with it
        // rather than replace it.
        download(controller.get(), url("/song.mp3"), null);
        load(controller);
        assertTrue(controller.get().isCached(url("/song.mp3")));
    }

    /** The cancel comes before the download runs, so it matches nothing; IntentService still queues it behind the download. */
    @Test
    public void aCancelMatchingNoRunningDownloadIsNoError() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.startDownload(url("/song.mp3"));
        Intent request = nextStarted(FileDownloader.class);
        cache.cancelDownload(url("/song.mp3"));
        Intent cancel = nextStarted(FileDownloader.class);
        // One downloader instance handles both intents in order, as its queue would.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        downloader.onHandleIntent(cancel);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url("/song.mp3")).state);
    }

    /** other.dat, opened first, is saved and loaded after the switch to audio_cache.dat. */
    @Test
    public void aLoadEndingAfterASwitchLetsTheFileLoadAgain() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // An empty map is registered for audio_cache.dat, so switching to it later needs no
        // loader, and the service starts only a saver for other.dat.
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(null));
        cache.switchCurrentFile("other.dat");
        Intent loadOther = nextStarted(AudioCacheLoader.class);
        cache.switchCurrentFile("audio_cache.dat");
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The saver runs first and the stale loader of other.dat after it, so the load ends after
        // the switch has already happened.
        Robolectric.buildService(AudioCacheLoader.class, loadOther).create().get().onHandleIntent(loadOther);
        ShadowLooper.idleMainLooper();
        Intent load = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        // A fresh LOAD_CACHE for other.dat must start a loader again; nextStarted fails if no
        // loader is started.
        cache.onStartCommand(load.putExtra(EXTRA + "FILENAME", "other.dat"), 0, 2);
        nextStarted(AudioCacheLoader.class);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsNoCrash() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        download(controller.get(), url("/song.mp3"), null);
        File file = new File(controller.get().getPath(url("/song.mp3")));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // deleteCached returns true once the delete has begun. The service is then destroyed
        // before the idle that would deliver the task's result.
        assertTrue(controller.get().deleteCached(url("/song.mp3")));
        controller.destroy();
        ShadowLooper.idleMainLooper();
        // The file is removed even though its result arrives after destroy.
        assertFalse(file.exists());
    }
}
