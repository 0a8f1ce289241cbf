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

/**
 * IntentService for background handling of playlists. Status of loading, creating and saving of
 * playlists can be requested and broadcasted. The current Playlist instance is also managed here
 * as Intents cannot keep references to the Playlist objects they create.
 * <br>
 * This IntentService uses Playlist.PlaylistBuilder and Playlist.PlaylistLoader to do all the
 * real work, and is mainly responsible for bookkeeping and tracking current playlists for
 * use by other services.
 */

public class Audio521097_PlaylistManager extends IntentService {

    // Playlist.PlaylistLoader and Playlist.PlaylistBuilder objects that are carrying on the
    // work of loading, saving and expanding
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    // The types of action that can be performed
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.SAVE";

    // Broadcast actions sent to receivers
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent extras
    private static final String PARAM_FILENAME = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_STATUS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS";
    private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_FILES_RESOURCE_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RESOURCE_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.";

    // Playlist age limits in milliseconds (0 means no limit)
    private static final long NO_EXPIRY = 0L;
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    // Reference to the current playlist held by the playlist manager, which maintains
    // references to the current playlist for use by the rest of the application.
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    // The current status (workflow step) of the playlist as it's loaded, expanded and saved
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521097_PlaylistManager() {
        // The name given here is used for the IntentService worker thread.
        super("Audio521097_PlaylistManager");
    }

    /**
     * Creates and returns an Intent that is used to load a playlist from a file, without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this service. The action selects the branch taken in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521097_PlaylistManager.class);
        // Name of the file that the playlist is loaded from
        intent.putExtra(PARAM_FILENAME, filename);
        // Set max playlist age (in milliseconds) that is OK to load
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, NO_EXPIRY);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not be loaded or is
     * older than maxStale milliseconds (when maxStale is positive).
     */
    private Playlist loadPlaylist(String filename, long maxStale) {
        Playlist playlist = null;

        // Sets up a new loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Gets the time according to this device, and not the playlist
                long now = System.currentTimeMillis();

                // Loads the playlist file
                loader.load(this, filename);

                // If the loader is cancelled or fails without throwing, this returns null and the
                // status stays LOADING as set by the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is taken before loading, so a slow load does not add to the age. A
                    // negative age means the file's timestamp is ahead of the device clock. When a
                    // limit is set, that also counts as stale.
                    long age = now - loader.timestamp;
                    // With maxStale 86400000 (the default), an age of 90000000 ms gives STALE and
                    // 3600000 ms loads. With maxStale 0 (NO_EXPIRY), any age loads.
                    if (maxStale > 0 && (age < 0 || age > maxStale)) {
                        // Too old and out of date
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the AudioService know about it
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status (playlist loading step) from SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        // Reports UNKNOWN until setStatus has written a status for the first time.
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus name. setStatus only ever
            // writes enum names.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Static, so the playlist is shared by every instance of this service and lasts beyond
     * onDestroy for the life of the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist (including all current track statuses) to a file on the device.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Without a valid playlist and suitable filename there's nothing to save
        if (playlist == null || filename == null || "".equals(filename)) {
            // Both a null playlist and an empty filename end here with no file written. The error
            // broadcast carries the filename only when it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Takes priority over cancellation in onDestroy, which leaves the loader running while
            // this status is set.
            setStatus(PlaylistStatus.SAVING);

            // Creating a new PlaylistLoader object using this existing playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                // Saves to device storage
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers read the final status.
                setStatus(PlaylistStatus.SAVED);
                // Sends an intent to broadcast this event to receivers
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(PARAM_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets and saves the status of this playlist. Stored in the shared preferences as it is
     * also required outside this service.
     */
    private void setStatus(PlaylistStatus status) {
        // Remember the status locally
        this.status = status;

        // Save this status using the shared preferences
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so receivers of the broadcast that follows see the
                // new status through getStatus. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that the PlaylistManager has encountered an error during loading, expanding
     * or saving. The filename or playlistid is sent in the Broadcast if they are available.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus before broadcastError.
        i.putExtra(PARAM_STATUS, status.name());
        if (filename != null)
            i.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(PARAM_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destroy, makes sure at least that the Playlist.PlaylistLoader and
     * Playlist.PlaylistBuilder objects are not left running.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file is not cut off mid-write. Loading is
        // cancelled, and the builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the different Intent actions and do the necessary work: load a playlist; expand a
     * playlist; save a playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_LOAD: causes loading of a playlist from a file
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding is true for the whole load, including the
                // error paths below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // always sets NO_EXPIRY.
                final long maxStale =
                        intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                                MAX_AGE_MILLISECS_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Loads the file and makes it the current playlist
                    Playlist playlist = loadPlaylist(filename, maxStale);
                    // The cancel flag is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Broadcasts this event to receivers
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING.
                            i.putExtra(PARAM_STATUS, status.name());
                            i.putExtra(PARAM_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            // Broadcasts this event to receivers
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            i.putExtra(PARAM_FILENAME, filename);
                            i.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            // ACTION_EXPAND: causes expansion of the current loaded playlist using string arrays
            // fetched from resources
            else if (ACTION_EXPAND.equals(action)) {
                // Stored first so isExpanding and isLoadingOrExpanding are true while the builder
                // runs.
                setStatus(PlaylistStatus.EXPANDING);
                // 1. Gets current playlist
                Playlist expandedPlaylist = null, currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    final String playlistId = currPlaylist.id;

                    // 2. Extracts the resource IDs
                    final int resFileListId = intent
                            .getIntExtra(PARAM_FILES_RESOURCE_ID, 0);
                    final int resTitleListId = intent
                            .getIntExtra(PARAM_TITLES_RESOURCE_ID, 0);
                    final int resDescListId = intent
                            .getIntExtra(PARAM_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int resTypeListId = intent
                            .getIntExtra(PARAM_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfter = !("".equals(filename))
                            && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started skips the builder entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        // 3. Gets file and title lists from the supplied resource IDs
                        Resources res;
                        if (currPlaylist != null && (res = getResources()) != null) {
                            // 4. Instantiates Playlist Builder used to do the expansion
                            builder = new Playlist.PlaylistBuilder(
                                    currPlaylist.id, currPlaylist.title);
                            if (builder != null) {
                                final String[] files = res.getStringArray(resFileListId);
                                final String[] titles = res.getStringArray(resTitleListId);
                                final String[] descriptions = res.getStringArray(resDescListId);
                                final String[] trackTypes = res.getStringArray(resTypeListId);
                                builder.key = currPlaylist.key;
                                builder.expandMode = currPlaylist.expandMode;
                                builder.repeatMode = currPlaylist.repeatMode;
                                builder.shuffleMode = currPlaylist.shuffleMode;
                                // Does the expansion
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expanded the playlist!
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the AudioService know about the old playlist being expanded
                        AudioService.onPlaylistExpanded(currPlaylist);
                        // Sends an intent to broadcast this event to receivers
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, and
                            // before any save, so getCurrentPlaylist matches what was saved.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after EXPANDED has been broadcast, so listeners then see
                        // SAVING, and SAVED or ERROR_SAVING, as further steps.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // The Playlist was null - it failed to load or had been reset somehow
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the filename is checked, so isSavingOrExpanding reports
                // true at once. savePlaylist then moves the status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves the currently loaded playlist
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
     * worker thread; queued behind the current job it would only arrive after the work had
     * finished. The cancel intent is still passed to super and reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent tells us to cancel, cancels the loader and builder
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
