/*
 * Owns one MediaPlayer at a time and a Playlist handed in by a screen. The static hooks post onto
 * the main looper through handler, so playlist and state are read and changed there too. start
 * builds and prepares a new player for the playlist's current item; onPrepared begins playback and
 * the position ticker; onCompletion advances or stops; errors go through fail. Every state change
 * passes through setState, which mirrors it into the playlist and broadcasts STATE_CHANGED.
 */
package com.mivorio.dev546104.app960205;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current item of the playlist a screen hands it. The screens bind to it to read its
 * state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through
 * local broadcasts and stays in the foreground from the start of a track until it stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped until a track starts and Preparing while prepareAsync runs. Playing and Paused hold
     * only with a prepared player, which the duration and position getters rely on.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev546104.app960205.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL = "audio_playback";
    /**
     * The ticker's period: POSITION_CHANGED goes out about once a second while playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The live service, for the hooks the PlaylistManagers call on their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The PLAYER_TYPE of the last PLAY, sent back with every STATE_CHANGED.
     */
    public int playerType;
    /**
     * Bound to the main looper, so the ticker and the hooks from worker threads run their code on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The item the player holds, null while stopped.
     */
    private AudioItem track;
    /**
     * Kept equal to playlist.playbackState, since only setState changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set only when the data source is the URL itself; release clears it.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * A PLAY for a playlist the service does not hold waits for that playlist to be loaded, unless
     * a screen calls setAutoStart(false) first.
     */
    private boolean autoStart;
    /**
     * The id and index of the waiting PLAY, used once the matching playlist arrives in playLoaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker is posted only after prepare or resume, so getPosition gives a real value
            // here.
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            // Reposting itself keeps it running until removeCallbacks(positionTicker) in pause or
            // release.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /**
     * Called by the PlaylistManagers on their worker thread with a playlist that LOAD has read.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // instance is read once into a local, because onDestroy may clear it on the main thread
        // while this runs.
        AudioService service = instance;
        if (service != null && playlist != null) {
            // autoStart and the pending id are checked later, on the main thread, in playLoaded.
            service.handler.post(() -> service.playLoaded(playlist));
        }
    }

    /**
     * Called by the PlaylistManagers on their worker thread with the playlist as it was before
     * EXPAND replaced it. A stopped service lets go of that playlist, so that a screen hands it the
     * expanded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(() -> {
                // While preparing, playing or paused, the old playlist is kept so the current
                // track is not cut off.
                if (service.state == PlaybackState.Stopped && playlist.isSameAs(service.playlist)) {
                    service.playlist = null;
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any intent is handled, so the hooks can reach the service from here on.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The foreground notification needs a channel; creating one that already exists only
        // updates it, and low importance makes it silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without PLAYER_TYPE keeps the previous type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 asks for the current item, as play handles it.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Plays at once when no playlist is named or the named one is already held by id.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index);
            } else {
                // Download-then-play for a playlist the service does not hold: its manager loads it
                // and hands it over through onPlaylistLoaded.
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Without a load intent nothing is sent, and the PLAY waits until some LOAD
                // delivers that playlist or setAutoStart(false) drops it.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent will never load the playlist, so the waiting PLAY is
                    // dropped.
                    autoStart = false;
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while preparing, paused or stopped does nothing; only a playing player is
            // paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                handler.removeCallbacks(positionTicker);
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the current track is left playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() gives no result to check; start then plays whatever is current, or
                // stops if there is nothing.
                playlist.previous();
                start();
            }
        }
        // Not sticky: once the process is killed, the service is not recreated until a new intent
        // starts it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first so that no new hook reaches this service;
        // removeCallbacksAndMessages(null) drops the hooks and ticks already posted.
        instance = null;
        autoStart = false;
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

    private void playLoaded(Playlist loaded) {
        // A playlist that no PLAY is waiting for, or one that arrives after autoStart was cleared,
        // is ignored.
        if (autoStart && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    /**
     * Plays the item at index (the current one for -1). The item the player holds is resumed if
     * paused and left alone if playing; another item is started.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0 && playlist.getCurrentIndex() < 0) {
            // No current track yet: play starts the first one in play order.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        // For index -1 this reads the current index, which the advance above may just have set.
        AudioItem item = playlist.getItem(index < 0 ? playlist.getCurrentIndex() : index);
        // A matching item that is playing or preparing is left alone. A null item also goes to
        // start, which stops the service when the current item is null.
        if (item == null || !item.matches(track)) {
            if (index >= 0) {
                // With -1 the current index is kept, since it already points at item.
                playlist.setCurrentIndex(index);
            }
            start();
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            handler.post(positionTicker);
        }
    }

    /**
     * Starts the playlist's current item: a bundled asset from the playlist's folder, a downloaded
     * file from the cache, or else the URL itself.
     */
    private void start() {
        // The previous player is released first, so only one exists and the ticker and streaming
        // flag are reset.
        release();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        track = item;
        // An empty title falls back to the URL, which the notification and the error message then
        // show.
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.url : item.title;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Only the map registered as audio_cache.dat is consulted; without it, remote items
        // stream.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        try {
            if (item.isAsset()) {
                // Example: folder "jazz" and url "a.mp3" open the asset jazz/a.mp3; an empty
                // folder opens a.mp3 from the asset root.
                String path = playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url;
                // The descriptor may be closed once setDataSource returns; the player keeps its
                // own handle.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor);
                }
            } else if (cache != null && cache.isCached(item.url)) {
                player.setDataSource(cache.getPath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; playback begins in onPrepared or fails through
            // onError.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // fail stops the service and reports the error, so the foreground notification is
            // never started for this track.
            fail();
            return;
        }
        // Foreground is entered only once the data source is set, and it lasts until halt.
        startForeground(R.id.audio_playback_notification, notification());
        setState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void stop() {
        // halt runs before stopSelf, so the player and the notification are gone and Stopped is
        // broadcast before the service ends.
        halt();
        stopSelf();
    }

    /**
     * Stops playing but keeps the service started.
     */
    private void halt() {
        release();
        // true removes the notification as well.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // With track cleared, the next play starts its item afresh, because matches(null) is
        // false.
        track = null;
        streaming = false;
    }

    /**
     * Stops before ERROR, so that the message the screens show is not blanked by their Stopped
     * handling.
     */
    private void fail() {
        stop();
        // nowPlayingText still names the failed track here, since release does not clear it.
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        // The ticker starts only now, once getPosition can return a real position.
        handler.post(positionTicker);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // False means the playlist gives no next item after a completed track, so the service
        // stops.
        if (playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * A tap opens the screen whose playlist is playing: the playlist's id is that screen's class.
     */
    private Notification notification() {
        // playlist must be set, since its title and id are read; the id is used as the full class
        // name of an activity in this app.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true), 0))
                .build();
    }

    private void setState(PlaybackState newState) {
        // state is set first, so getPlaybackState and the playlist's copy already agree with what
        // the broadcast reports.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // With CATEGORY_DEFAULT added, only receivers whose filters include that category get
        // these broadcasts.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The title of the item being played, or the no-track text.
     */
    public String getNowPlayingText() {
        // The text depends on track, not on state, so the new title already shows while preparing.
        return track == null ? getString(R.string.no_track) : nowPlayingText;
    }

    /**
     * Whether a track is loaded, so that its duration and position mean something.
     */
    public boolean hasTrack() {
        // Preparing is excluded: the player is not prepared yet, so its duration and position
        // cannot be asked for.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * In milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds, -1 when unknown.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing from the network rather than from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the instance, which the screen and its adapter share. A playlist other than the one
     * held (by id) stops what is playing; the same playlist keeps the track going.
     */
    public void setPlaylist(Playlist playlist) {
        // Example: handing in a playlist with the same id while playing swaps the instance and
        // keeps the track; another id or null halts the player but keeps the service started.
        if (state != PlaybackState.Stopped && (playlist == null || !playlist.isSameAs(this.playlist))) {
            halt();
        }
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        // While no track is held, the playlist's current item is returned, or null when there is
        // no playlist.
        return track != null || playlist == null ? track : playlist.getCurrentItem();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist, the mode is not kept anywhere.
            playlist.repeatMode = mode;
        }
    }

    /**
     * False drops a PLAY that waits for its playlist to be loaded.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * These getters let a bound screen build intents for this service without using the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
