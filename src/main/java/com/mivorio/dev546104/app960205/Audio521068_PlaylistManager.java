/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action is ACTION_PREFIX plus a broadcast name. A
 * load reads a playlist file through Playlist.PlaylistLoader and, if it is found and fresh enough,
 * stores it in the static currentPlaylist. An expand builds a new playlist on top of
 * currentPlaylist from four string-array resources, replaces currentPlaylist with it, and can then
 * save it; a save writes currentPlaylist to a file. Every phase change goes through setStatus,
 * which also persists the status in SharedPreferences so the static getStatus helpers can read it
 * from any context. A cancel intent is handled in onStartCommand on the main thread, where it
 * flags the loader or builder that the worker thread then checks.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521068_PlaylistManager extends IntentService {

    /**
     * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL each begin with this prefix
     * followed by "action.". Broadcasts use the prefix followed by a broadcast name, so the loaded
     * event is this prefix plus "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app960205.Audio521068.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app960205.Audio521068.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960205.Audio521068.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app960205.Audio521068.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960205.Audio521068.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev546104.app960205.Audio521068.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * mirrors the value that setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so a cancel from the main thread reaches
     * the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent; load handling checks it after loading, and expand handling checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance. It is set by a successful load or
     * expand and by setCurrentPlaylist, and it is read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio521068_PlaylistManager() {
        super("Audio521068_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio521068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies the limit
        // only when it is above zero, so this intent loads the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, so the loader is
        // marked cancelled only for a load; the builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier request. The cancel
            // intent is still passed to super below and later reaches onHandleIntent, which does
            // nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null test, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status that loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader reported failure.
                if (playlist == null) {
                    Intent loadFailed = new Intent();
                    loadFailed.setAction(
                            ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                    loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailed.putExtra(EXTRA_STATUS, status.name());
                    loadFailed.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadFailed);
                    return;
                }

                // broadcast PLAYLIST_LOADED event
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(
                            ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loaded);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in currentPlaylist, either from an earlier
                // load or from setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                Playlist expanded = null;
                // Each resource id defaults to 0, which names no resource, so all four extras must
                // be supplied for getStringArray below to find its arrays.
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null here, and null passes the empty-string test, so
                // saveAfterExpanding can still be true. savePlaylist then rejects the null name
                // and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the source playlist's id and title and copies
                        // its key and its expand, repeat and shuffle modes, so only the tracks
                        // come from the resources.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesArrayId);
                            final String[] titles = resources.getStringArray(titlesArrayId);
                            final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            final String[] trackTypes = resources.getStringArray(typesArrayId);

                            playlistExpander.key = playlist.key;
                            playlistExpander.expandMode = playlist.expandMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;

                            expanded = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel from onStartCommand during addTracks or build takes priority over any
                // result the builder returned.
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // broadcast PLAYLIST_EXPANDED event
                    if (expanded != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(
                                ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with a load, currentPlaylist points at the expanded playlist before
                        // receivers are told.
                        currentPlaylist = expanded;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(expandedBroadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING itself only when its inputs are valid; setting it here
                // first means the status is SAVING even when it rejects a null playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale or missing, or
     * when reading throws. Each null path except cancel or failure sets its own status first.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so age is measured from when the request
                // began rather than from when reading ended.
                final long startTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }

                // Example: with the one-day limit of 86,400,000 ms and a file timestamp 90,000,000
                // ms before startTime, age is 90,000,000 and the playlist is reported STALE. A
                // timestamp after startTime gives a negative age and is also treated as stale.
                final long age = startTime - playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fail) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException fail) {
                fail.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException instead
     * sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {

            // save playlist
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets onDestroy and a cancel intent reach this save's
            // loader; onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                } catch (IOException fail) {
                    fail.printStackTrace();
                }
            }
        }

        // broadcast
        if (success) {
            Intent saved = new Intent();
            saved.setAction(
                    ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(saved);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists the status with commit, which writes synchronously, so getStatus called from
     * another context right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the current status field, so each caller sets the failure status before calling. The
     * filename and playlist id extras are added only when they are non-null, so receivers must
     * treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(
                ACTION_PREFIX + BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance. It
     * returns UNKNOWN when nothing has been stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
