/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * LOAD reads a saved playlist through a Playlist.PlaylistLoader and may reject it by age. EXPAND
 * rebuilds the shared current playlist from four string-array resources with a
 * Playlist.PlaylistBuilder, and SAVE writes the current playlist back out. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can read progress
 * through the static getStatus helpers. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags the running loader or builder, instead of waiting in the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521071_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so that suffixes such as "action.LOAD" or "broadcast.ERROR" can be appended
     * directly; setStatus and getStatus strip that dot to name the preferences file.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app960205.Audio521071.PlaylistManager.";
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Evaluated in int arithmetic before widening to long; 86,400,000 fits well within int range.
     * It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long MAX_EXPANDED_AGE_DEFAULT_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours;
    /**
     * Static, so it outlives any one service instance; EXPAND rebuilds from it and SAVE writes it,
     * and it stays null until a LOAD or EXPAND succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds whichever loader was created last, by either loadPlaylist or savePlaylist; volatile so
     * the main thread sees the worker's assignment when cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio521071_PlaylistManager() {
        super("Audio521071_PlaylistManager");
    }

    /**
     * Intents built here always carry a max age of 0, so the 24-hour default never applies to them
     * and a saved file is accepted however old it is.
     */
    static Intent createLoadIntent(Context callingActivity, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, callingActivity, Audio521071_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued, which is why
                // onHandleIntent has an empty branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one savePlaylist created, so it is not marked
        // cancelled; the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time, so these branches never overlap; each sets a
        // starting status first so getStatus callers see the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME");
                // When the extra is absent the 24-hour default applies; a value of 0 or less
                // accepts any age.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_EXPANDED_AGE_DEFAULT_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    // Invalid request
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Tested before the null check so a cancelled load is reported as
                    // CANCELLED_LOADING through the error broadcast rather than as
                    // PLAYLIST_NOT_LOADED; a builder left cancelled by an earlier EXPAND on this
                    // instance also takes this path.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // We didn't get anything, send 'not loaded' and quit
                        Intent intentBroadcast = new Intent();
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                        // failure without throwing.
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    } else {
                        if (playlist != null) {
                            // send 'playlist loaded' broadcast
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist already sees the new one.
                            setCurrentPlaylist(playlist);
                            intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
                            intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist rather than anything in the intent,
                // so a LOAD or an earlier EXPAND must have succeeded first.
                Playlist playlistOutdated = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlistOutdated == null) {
                    // Invalid request
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                    return;
                } else {
                    playlistId = playlistOutdated.id;
                    // All four resource ids must be supplied; the default 0 is not a valid
                    // resource id, so getStringArray below would throw
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag. For
                    // example, a filename of "" gives false at once, while a missing filename
                    // (null) passes this line, and if the flag is set, savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename));
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // expand playlist
                Playlist playlist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistOutdated.id);
                    return;
                } else if (playlistOutdated != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field before building so that a CANCEL arriving on the main
                        // thread can call cancel() on it mid-build.
                        expander = new Playlist.PlaylistBuilder(playlistOutdated.id, playlistOutdated.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Key, expand, repeat and shuffle modes carry over from the outdated
                            // playlist; only the tracks come from the resources.
                            expander.key = playlistOutdated.key;
                            expander.expandMode = playlistOutdated.expandMode;
                            expander.repeatMode = playlistOutdated.repeatMode;
                            expander.shuffleMode = playlistOutdated.shuffleMode;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    // We didn't get anything, send notification
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the outdated playlist here, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlistOutdated);
                    if (playlist != null) {
                        // send 'playlist expanded' broadcast
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }
                    // Runs after the EXPANDED broadcast, so listeners learn of the new playlist
                    // first and then get PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent is handled; savePlaylist
                // reports a null playlist as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here, cancelling is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not add to the
                // file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load that threw nothing returns here without changing status, leaving
                // it at LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // We have a cancelled or failed load, quit
                    return null;
                }
                // See if expanded playlist is old using the time it was saved
                final long playlistAgeMilliSecs = timeNow - loader.timestamp;
                // With the 24-hour default, a file saved 25 hours ago (age 90,000,000 ms) is
                // STALE; a negative age, from a save time in the future, is stale too. A max
                // age of 0 or less skips the check.
                if (maxAgeMilliSecs > 0) {
                    if (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Expanded playlist exists and is new enough!
                // Try to use it
                playlist = loader.getPlaylist(this);
                // Hand the loaded playlist to AudioService
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; in the reverse order it would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist; status is SAVING during the write,
     * which keeps onDestroy from marking this loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intentBroadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which step
     * failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        /* Broadcast 'error' */
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so getStatus in another component sees the new value as
        // soon as this returns; the file name is the action prefix without its trailing dot.
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio521071_PlaylistManager.getActionPrefix().substring(0, Audio521071_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Only setStatus writes this key, always with an enum name, so valueOf finds a match;
            // UNKNOWN is returned when nothing has been stored yet.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, not the live field, so they work from any context in
     * the process without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist last set by a successful LOAD or EXPAND, or null if there has been
     * none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio521071_PlaylistManager.currentPlaylist = playlist;
    }
}
