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
 * An {@link IntentService} that loads, expands and saves playlists ({@link Playlist}) in the
 * background and reports the results with local broadcasts.<br>
 * <br>
 * The current status is kept in the shared preferences so it can be read with
 * {@link #getStatus(ContextWrapper)}.<br>
 */
public class Audio521065_PlaylistManager extends IntentService {

    /**
     * The prefix of the action strings.
     */
    public static String getActionPrefix() { return "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager."; }

    /**
     * An action (sent to this class via {@link Context#startService(Intent)}) to load a
     * playlist from its file.<br>
     * 
     * @see {@link #EXTRA_FILENAME}
     * @see {@link #EXTRA_MAX_AGE_MILLISECS}
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.LOAD";
    
    /**
     * A broadcast Action (sent locally) that results from a successful {@link #ACTION_LOAD}.<br>
     * 
     * Note: this Action and {@link #ACTION_PLAYLIST_NOT_LOADED} are a pair (one or the other will occur,
     * but never both).<br>
     * 
     * @see {@link #EXTRA_FILENAME}
     * @see {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast Action (sent locally) that results when a {@link #ACTION_LOAD} doesn't
     * produce a playlist.<br>
     * 
     * Note: this Action and {@link #ACTION_PLAYLIST_LOADED} are a pair (one or the other will occur,
     * but never both).<br>
     * 
     * @see {@link #EXTRA_FILENAME}
     * @see {@link #EXTRA_STATUS}
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An action (sent to this class via {@link Context#startService(Intent)}) to expand 
     * the current playlist: create the individual playlist items from the string array
     * resources.<br>
     * 
     * @see {@link #EXTRA_DESCRIPTIONS_RES_ID}
     * @see {@link #EXTRA_FILES_RES_ID}
     * @see {@link #EXTRA_TITLES_RES_ID}
     * @see {@link #EXTRA_TRACK_TYPES_RES_ID}
     * @see {@link #EXTRA_FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING}
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.EXPAND";
    
    /**
     * A broadcast Action (sent locally) that results from a successful {@link #ACTION_EXPAND}.<br>
     * 
     * @see {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * An action (sent to this class via {@link Context#startService(Intent)}) to save the current
     * playlist.<br>
     * 
     * @see {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.SAVE";

    /**
     * A broadcast Action (sent locally) that results from a successful save.<br>
     * 
     * @see {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast Action (sent locally) that results when a load, expand or save fails or
     * is cancelled.<br>
     * 
     * @see {@link #EXTRA_STATUS}
     * @see {@link #EXTRA_FILENAME}
     * @see {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_ERROR = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.ERROR";
    
    /**
     * An action (sent to this class via {@link Context#startService(Intent)}) to abort an in-progress
     * expand or load.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.CANCEL";

	/**
     * Intent extra with the filename of the playlist.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME";
    
    /**
     * Intent extra with the playlist's maximum age (in milliseconds) before it goes stale, for
     * {@link #ACTION_LOAD} only.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra with the string array resource ID of the item files (used in {@link #ACTION_EXPAND}).
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra with the string array resource ID of the item titles (used in {@link #ACTION_EXPAND}).
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra with the string array resource ID of the item descriptions (used in {@link #ACTION_EXPAND}).
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra with the string array resource ID of the item track types (used in {@link #ACTION_EXPAND}).
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra indicating whether the playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra with the status name (used with {@link #ACTION_PLAYLIST_NOT_LOADED} and {@link #ACTION_ERROR}).
     */
    static final String EXTRA_STATUS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS";
    
    /**
     * Intent extra with the ID of the playlist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager";

    /**
     * Shared preferences key of the status.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Maximum age used when a load intent has no {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The current playlist.
	 */
    private static Playlist currentPlaylist;
	
	/**
	 * Whether this IntentService has been cancelled (loading or expanding was or should be aborted).
	 */
	private volatile boolean cancelled;
	
	/**
	 * Current status, from {@link PlaylistStatus}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader that can be accessed in another thread to cancel the currently ongoing load.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder that can be accessed in another thread to cancel the currently ongoing
     * expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Created in onCreate(); every result intent below is handed to it, so it is null until the
     * service has been created.
     */
    private LocalBroadcastManager localBroadcast;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio521065_PlaylistManager() {
		super("Audio521065_PlaylistManager");
	}

	/**
     * Creates and returns an Intent that is used to load a playlist, with no maximum age.<br>
     * 
     * @see {@link #ACTION_LOAD}
     *
     * @param context   Context instance to create the Intent.
     * @param filename  Filename of playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Always sets a max age of 0, which turns off the staleness check in loadPlaylist().
        // Without the extra, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS (86400000 ms =
        // 24 h).
        Intent i = new Intent(ACTION_LOAD, null, context, Audio521065_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }
    
    /**
     * Loads the indicated playlist file and returns it.
     * 
     * @param filename      Filename of playlist.
     * @param maxAgeMillis  Maximum age (in milliseconds) before the playlist is considered stale and not loaded; 0 or less for no limit.
     * @return              Playlist as loaded from its file, if it could be loaded, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist result = null;

        // Kept in a field so that onStartCommand() and onDestroy(), on the main thread, can mark
        // it cancelled while load() runs on the worker thread.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // Taken before load() so that a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
    
                this.loader.load(this, filename);
    
                // The status is not changed here; onHandleIntent checks the loader's cancelled
                // flag itself.
                if(loader.isCancelled() || loader.hasFailed()) result = null;
                // Didn't fail or get cancelled
                else {
                    // Example: with maxAgeMillis 86400000, a timestamp 100000 ms before now gives
                    // age 100000 (fresh). A timestamp 1000 ms after now gives age -1000 (stale).
                    long age = now - loader.timestamp;
    
                    // Too old, or dated in the future
                    if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    // loaded completely
                    else {
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as currentPlaylist and broadcasts it.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } 
            catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass; in the other order this catch
                // would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    
        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus() even after the service has
     * stopped. Returns UNKNOWN if nothing was ever written. A stored name matching no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, ContextWrapper.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS_PREF)) 
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
    
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static, so the playlist outlives each service instance; onHandleIntent replaces it after a
     * successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlistIn, String filenameIn) {
        if((playlistIn == null) || (filenameIn == null) || ("".equals(filenameIn))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameIn, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so the cancel paths in onStartCommand() and onDestroy() see
            // this save loader.
            loader = new Playlist.PlaylistLoader(playlistIn);
            if(loader != null) {
                try {
                    loader.save(this, filenameIn);
                    // Set before the broadcast so that receivers calling getStatus() already see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio521065_PlaylistManager.EXTRA_FILENAME, filenameIn);
                    localBroadcast.sendBroadcast(i);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameIn, null);
                }
            }
        }
    }

    /**
     * Sets the current status and writes its name to the shared preferences.<br>
     * 
     * @param status    {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what broadcastError() and the NOT_LOADED intent report as
        // EXTRA_STATUS.
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, ContextWrapper.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_PREF, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filenameIn, String playlistIdIn) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status as it stands now, so callers must call setStatus() before this.
        i.putExtra(EXTRA_STATUS, status.name());

        if(filenameIn != null) 
            i.putExtra(Audio521065_PlaylistManager.EXTRA_FILENAME, filenameIn);

        if(playlistIdIn != null) 
            i.putExtra(Audio521065_PlaylistManager.EXTRA_PLAYLIST_ID, playlistIdIn);

        localBroadcast.sendBroadcast(i);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set up here rather than in the constructor, because the service has no base Context
        // until onCreate.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
	    
	    // Cancel a load or expansion that is still in progress (but not a save).
        if(status != PlaylistStatus.SAVING) {
            if((loader != null) && (loader.isPending() || loader.isRunning())) 
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if((expander != null) && (expander.isPending() || expander.isRunning())) 
            expander.cancel();

        super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service.<br>
	 * 
	 * When this method returns, IntentService stops the service, as appropriate.<br>
	 * 
	 * @see {@link #ACTION_EXPAND}
	 * @see {@link #ACTION_LOAD}
	 * @see {@link #ACTION_SAVE}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
		        // Written before the extras are checked, so getStatus() reports LOADING for the
		        // whole request.
		        setStatus(PlaylistStatus.LOADING);
                
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent() always passes 0,
                // meaning no limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and never becomes current.
                    if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so that receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            currentPlaylist = loadedPlaylist;

                            i.putExtra(Audio521065_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio521065_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            localBroadcast.sendBroadcast(i);
                        }
                    }
                    else {
                        // EXTRA_STATUS holds what loadPlaylist() set (STALE, NOT_FOUND or
                        // ERROR_LOADING). It stays LOADING if the loader failed without an
                        // exception.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(Audio521065_PlaylistManager.EXTRA_FILENAME, filename);

                        localBroadcast.sendBroadcast(i);
                    }
                }
			}
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so a concurrent setCurrentPlaylist() does not
                // change the input mid-expansion.
                Playlist inputPlaylist = currentPlaylist;
                if(inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.id;
                    
                    Playlist resultPlaylist = null;
                    
                    // All four resource IDs default to 0, which is not a valid resource ID;
                    // getStringArray() throws Resources.NotFoundException for it.
                    final int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even if the flag is set. A null filename
                    // does not, and savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filenameAfterExpanding)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A cancel that arrived before this request was taken from the queue.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if(inputPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field before the arrays are read, so a cancel can
                            // reach it during addTracks()/build().
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if(expander != null) {
                                
                                String[] files = resources.getStringArray(fileResourceId);
                                String[] titles = resources.getStringArray(titleResourceId);
                                String[] descriptions = resources.getStringArray(descriptionResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypeResourceId);

                                // Expanded playlist keeps the settings of the loaded one
                                expander.key = inputPlaylist.key;
                                expander.expandMode = inputPlaylist.expandMode;
                                expander.repeatMode = inputPlaylist.repeatMode;
                                expander.shuffleMode = inputPlaylist.shuffleMode;
                                // The arrays are passed in this order: files, titles,
                                // descriptions, track types.
                                resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after build(), so a cancel during expansion discards any result.
                    if((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else {
                        if(resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(inputPlaylist);

                            if(resultPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast so that receivers see the expanded
                                // playlist through getCurrentPlaylist().
                                currentPlaylist = resultPlaylist;

                                i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

                                localBroadcast.sendBroadcast(i);
                            }

                            // Runs after the EXPANDED broadcast in the same worker call. It
                            // overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) savePlaylist(resultPlaylist, filenameAfterExpanding);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, inputPlaylistId);
                        }
                    }
                }
                else {
                    // No current playlist: an expand needs an earlier load or
                    // setCurrentPlaylist().
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // SAVING is set before the filename is read, so onDestroy() leaves the loader
                // alone while it is being saved.
                setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread. The CANCEL intent is handled here because IntentService queues
	 * intents and handles one at a time, so a queued cancel would wait for the load it should
	 * stop.
	 */
	@Override public int onStartCommand (Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null) 
                    expander.cancel();
                // The cancel intent still goes to super below and is queued; onHandleIntent
                // matches no branch for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
	}

}
