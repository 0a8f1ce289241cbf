/*
 * Exercises the audio playback service, the ringtone-setting service and two small timing helpers
 * under Robolectric. setUp makes every fake media player report a 3000 ms track with no prepare
 * delay, records each player shadow as it is created, and listens on the local broadcast manager
 * so each state broadcast, or the ringtone service's result action, lands in received in order.
 * Tests drive AudioService by starting commands through the ServiceController and then draining
 * the main looper, so broadcasts and player callbacks have run before assertions read received,
 * players or the service getters. tearDown clears the registered audio cache so one test's cache
 * never reaches the next.
 */
package com.mivorio.dev546104.app960205;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ordered log of what the receiver saw: the EXTRA_STATE value when the intent carries one,
     * otherwise the action with the RINGTONE_SET text replaced by "SET"; the live-stream test
     * expects the ERROR action to arrive unchanged.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * One shadow per MediaPlayer the service creates, in creation order, so tests can count
     * players and read each one's data source.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Drives the service lifecycle and delivers start commands; the service field below is the
     * instance reached through its binder.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    /**
     * The media store: takes rows and calls them audio.
     */
    public static class Media extends ContentProvider {
        /**
         * Every inserted ContentValues in insert order; the ringtone test reads row 0 for the file
         * path and the notification flag.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1 by list size, so the first insert returns the given uri with /1
            // appended, which the ringtone test expects as the default notification uri.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Every data source reports 3000 ms and prepares at once, so the first test's 4 s looper
        // advance runs a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Without this category the filter would reject intents broadcast with CATEGORY_DEFAULT,
        // since an IntentFilter with no categories matches only intents that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                received.add(state != null ? state : intent.getAction().replace(SetRingtoneService.RINGTONE_SET, "SET"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // create() runs onCreate only; the service is then read through the binder onBind returns,
        // so the cast assumes that binder is a ServiceBinder.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Unregisters the cache name the download test registers, so later tests run with no
        // cache.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Builds a playlist of the given files all of one track type; titles are always One and Two,
     * matching the two-file playlists the tests pass, and each url is reused as its description.
     * The key is overwritten with the given key plus a fixed suffix after the builder is made.
     */
    private static Playlist playlist(String key, String type, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, type);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(key, "List");
        builder.key = key + "/playlist_960205_546104_1";
        return builder.addTracks(files, new String[] {"One", "Two"}, files, types).build();
    }

    private void send(Intent intent) {
        // Delivers the intent as a start command with startId 1, then idles the main looper so
        // prepare, state broadcasts and notifications have run before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action, int index) {
        // Tests pass -1 where no track index applies.
        send(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Test
    public void twoTracksPlayPauseResumeWrapUnderRepeatAllAndStop() {
        Playlist list = playlist("Audio521044", "asset", "track1.wav", "track2.wav");
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(list);
        // Playing index 1 logs Preparing then Playing and shows the second title, "Two".
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(asList("Preparing", "Playing"), received);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        send(AudioService.ACTION_PAUSE, -1);
        send(AudioService.ACTION_PLAY, 1);
        // Pause then play resumes the existing player instead of building a new one, so still only
        // one player exists.
        assertEquals(1, players.size());
        // Four seconds passes the 3000 ms end of track 2; under ALL_TRACKS the index wraps from 1
        // to 0 and a fresh Preparing, Playing pair is logged.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, list.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        send(AudioService.ACTION_STOP, -1);
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), received);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
    }

    @Test
    public void playWithoutACurrentTrackStartsTheFirst() {
        service.setPlaylist(playlist("Audio521044", "asset", "track1.wav", "track2.wav"));
        // With no current track, an index of -1 starts the first track, "One".
        send(AudioService.ACTION_PLAY, -1);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadThenPlayLoadsItsPlaylistAndPlaysTheCachedFileThenStreamsTheNext() {
        Playlist list = playlist("Audio521055", "remote", "https://example.com/a.mp3", "https://example.com/b.mp3");
        AudioCacheMap cache = new AudioCacheMap(null);
        // Only the first url is marked downloaded at a local path; the second stays uncached.
        cache.setPath(list.urlAt(0), "/cache/a.mp3");
        cache.setDownloaded(list.urlAt(0), true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        Intent load = new Intent(context, Audio521055_PlaylistManager.class);
        // Play carries only a playlist id and a PendingIntent for the manager service, so the
        // service is expected to start that intent to load the playlist before it can play.
        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, list.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        // Delivers the playlist through the static onPlaylistLoaded as the manager would, then
        // idles so playback starts.
        AudioService.onPlaylistLoaded(list);
        shadowOf(getMainLooper()).idle();
        assertSame(list, service.getPlaylist());
        // The cached track plays from its local path, not its url, so the service reports it is
        // not streaming.
        assertEquals(DataSource.toDataSource("/cache/a.mp3"), players.get(0).getDataSource());
        assertFalse(service.isStreaming());
        send(AudioService.ACTION_NEXT, -1);
        // The next track has no cache entry, so a second player gets the remote url and the
        // service reports streaming.
        assertEquals(DataSource.toDataSource(list.urlAt(1)), players.get(1).getDataSource());
        assertTrue(service.isStreaming());
    }

    private SetRingtoneService setRingtone(AudioItem item, String folder, int type) {
        // onHandleIntent is called directly on the test thread, then the looper is idled so the
        // result broadcast and toast have been delivered before the caller asserts.
        SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        ringtones.onHandleIntent(new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder).putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        shadowOf(getMainLooper()).idle();
        return ringtones;
    }

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        // External storage must read as mounted for the copy into the public notifications folder
        // to happen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers Media under the "media" authority so the service's insert into the media store
        // lands in rows.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        setRingtone(new AudioItem("track1.wav", "One", null, AudioItem.TrackType.ASSET), "Audio521044", RingtoneManager.TYPE_NOTIFICATION);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        try (AssetFileDescriptor asset = context.getAssets().openFd("Audio521044/track1.wav")) {
            // The copied file must be byte-for-byte as long as the bundled asset it came from.
            assertEquals(asset.getLength(), copy.length());
        }
        assertEquals(copy.getAbsolutePath(), media.rows.get(0).getAsString("_data"));
        assertTrue(media.rows.get(0).getAsBoolean("is_notification"));
        assertEquals("content://media/external/audio/media/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals(asList("SET"), received);
        assertEquals("The notification sound is set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() {
        // A live track is refused before any copying, so an empty folder is enough.
        setRingtone(new AudioItem("http://127.0.0.1:1/live", "Live", null, AudioItem.TrackType.LIVE), "", RingtoneManager.TYPE_RINGTONE);
        assertEquals(asList(SetRingtoneService.ERROR), received);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesShowHoursOnlyFromAnHourOn() {
        // 999 ms truncates to 0:00, 3599999 ms is 59:59 with no hour field, and 3605000 ms is the
        // first case with hours, 1:00:05.
        assertEquals("0:00 59:59 1:00:05", TimeFormat.format(999) + " " + TimeFormat.format(3599999) + " " + TimeFormat.format(3605000));
    }

    @Test
    public void blinkTimerTicksTwiceASecondOnceStartedHoweverOften() {
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // The second start must not add a second tick chain: 1000 ms then gives exactly 2 ticks,
        // one per 500 ms, and after stop another 1000 ms adds none.
        timer.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        timer.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
