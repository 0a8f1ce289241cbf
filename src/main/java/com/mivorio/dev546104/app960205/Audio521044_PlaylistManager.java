/*
 * Runs playlist loading, expansion and saving as an IntentService, reporting each outcome to
 * in-process listeners through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents; onHandleIntent handles the first three one at a time on the worker thread.
 * onStartCommand handles CANCEL on the main thread, before the intent is queued, so it can cut
 * short work already running. The static currentPlaylist links the actions: LOAD or
 * setCurrentPlaylist must fill it before EXPAND or SAVE have anything to work on. Every status
 * change is also written to SharedPreferences, so the static status queries can read it from any
 * ContextWrapper.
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

public class Audio521044_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead and ignored
     * once it reaches the worker thread.
     */
    public static final String LOAD 		= "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.action.LOAD";
    public static final String SAVE		    = "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.action.SAVE";
    public static final String EXPAND		= "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.action.EXPAND";
    
    public static final String CANCEL 		= "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.action.CANCEL";
    
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered with
     * the local manager in this process get them.
     */
    public static final String PLAYLIST_LOADED      = "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED       = "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED  = "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED    = "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String ERROR        = "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a prefix without the Audio521044 segment, so getActionPrefix matches the
     * actions and broadcasts but not these keys.
     */
    public static final String EXTRA_FILENAME            = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, LOAD uses a 24-hour default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS              = "com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread; once set by CANCEL, cancelled stays true for
     * this service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, so onDestroy and CANCEL can reach
     * whichever one is in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Sets the maximum age to 0, so a playlist loaded through this intent is never treated as
     * stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // no data URI is needed, hence null
        Intent intent = new Intent(LOAD, null, context, Audio521044_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null whenever the file is stale, missing, unreadable, cancelled or failed, and sets
     * the matching status. Only a fresh load is published. For example, with a maximum age of
     * 86,400,000 ms and a file timestamp 100,000,000 ms before the start time, the age exceeds the
     * limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        long currentTimeMillis;
        long resourceAgeMillis = 0;
        
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load started.
                currentTimeMillis = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed without throwing, nothing here changes the
                // status, so it keeps the value the caller set.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    resourceAgeMillis = currentTimeMillis - playlistLoader.timestamp;
        
                    // A negative age means the timestamp lies after the start time; it is treated
                    // as stale just like an age over the limit.
                    if (maxAgeMilliseconds > 0 && (resourceAgeMillis < 0 || resourceAgeMillis > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, and before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it; a missing file is reported as NOT_FOUND.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN when none has been stored yet.
     * valueOf works because setStatus stores only enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev546104.app960205.Audio521044.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusStr = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        
        return status;
    }

    /**
     * Shared start of every action and broadcast string declared above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app960205.Audio521044.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it moves from
     * SAVING to SAVED and broadcasts PLAYLIST_SAVED, or ends in ERROR_SAVING if writing throws. It
     * runs synchronously on the worker thread.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing playlistLoader lets onDestroy see this save; onDestroy leaves the loader
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    
                    // set the action
                    intent.setAction(PLAYLIST_SAVED);
                    
                    // no specific category, so use the default
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(fileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value. Blocking here is acceptable because the callers run on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app960205.Audio521044.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus first to tell
     * receivers which failure happened. The file name and playlist id are added only when they are
     * given.
     */
    private void sendError(String fileName, String playlistID) {
        Intent intent = new Intent();
        
        // set the action
        intent.setAction(ERROR);
        
        // no specific category, so use the default
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three static checks read only the persisted status, so other components can query
     * progress without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio521044_PlaylistManager() {
        super("Audio521044_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // The broadcaster is created here, before any intent reaches onHandleIntent, so the send
        // paths rely on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless the status is SAVING, so a
        // save in progress is not interrupted. An active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
           
            if (LOAD.equals(action)) {
                // setStatus also changes the stored (persisted) version of the status.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*60*60*1000 equals 86,400,000 ms; createLoadIntent always
                // passes 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default is 24 hours
                
                Playlist playlist;
                if (fileName == null || "".equals(fileName) ) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a CANCEL is not published; a cancelled expander from an
                    // earlier EXPAND on this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                        
                            // set the action
                            i.setAction(PLAYLIST_LOADED);
                        
                            // no specific category, so use the default
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                        
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                        
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation.
                        // EXTRA_STATUS then holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the loader failed without throwing.
                        Intent i = new Intent();
                        
                        // set the action
                        i.setAction(PLAYLIST_NOT_LOADED);
                        
                        // no specific category, so use the default
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        
                        broadcaster.sendBroadcast(i);
                    }
                }
                
            } else if (EXPAND.equals(action)) {
                // Expands the shared current playlist, so a LOAD or setCurrentPlaylist must have
                // run first; otherwise the final else reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist input = currentPlaylist;
                Playlist output = null;
                String playlistID = null;
                
                Resources res = getResources();
                
                if (input != null) {
                    playlistID = input.id;
                    // The resource ids default to 0. Callers must supply all four, because
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, and nothing here catches it.
                    final int res_id_tracks 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int res_id_titles			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int res_id_descriptions 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int res_id_types 			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a name other than the empty string. A missing
                    // name still passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean save          = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        sendError(null, input.id);
                        return;
                    } else if (input != null && res != null) {
	                    playlistExpander = new Playlist.PlaylistBuilder(input.id, input.title);
	                    
	                    if (playlistExpander != null) {
		                    final String[] tracks 			    = res.getStringArray(res_id_tracks);
		                    final String[] titles 			    = res.getStringArray(res_id_titles);
		                    final String[] descriptions 	    = res.getStringArray(res_id_descriptions);
		                    final String[] trackTypes 	        = res.getStringArray(res_id_types);

		                    // The builder copies the key and the expand, repeat and shuffle modes
		                    // from the input, so the expanded playlist keeps them.
		                    playlistExpander.key 	= input.key; 
		                    playlistExpander.expandMode 	= input.expandMode;
                            playlistExpander.repeatMode 	= input.repeatMode;
                            playlistExpander.shuffleMode 	= input.shuffleMode;
		                    
                            output = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
	                    }
	                    
                    } // if (input != null && res != null)
                    
                    // Checked again after building, because onStartCommand can cancel the expander
                    // while addTracks or build is running on the worker thread.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                    } else if (output != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded input, while currentPlaylist and
                        // the broadcast id refer to the built output.
                        AudioService.onPlaylistExpanded(input);
                        
                        if (output != null) {
                            Intent i = new Intent();
                        
                            // set the action
                            i.setAction(PLAYLIST_EXPANDED);
                        
                            // no specific category, so use the default
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                        
                            currentPlaylist = output;
                        
                            i.putExtra(EXTRA_PLAYLIST_ID, output.id);
                        
                            broadcaster.sendBroadcast(i);
                        }
                        
                        // The save runs after the broadcast and on the same thread, so it finishes
                        // before the next queued intent is handled.
                        if (save) {
                            savePlaylist(output, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                    
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING itself if
                // currentPlaylist is still null.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL.equals(action)) {
                // nothing to do here!
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, which is why CANCEL is handled here
     * rather than in onHandleIntent. It flags cancellation, stops the active loader and expander,
     * and asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state field directly, which the
                    // isCancelled checks on the worker thread then observe.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The superclass call still queues every intent, including CANCEL, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    
}
