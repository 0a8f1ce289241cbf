/*
 * Runs playlist load, expand and save jobs in a background service driven by intents, and shares
 * the resulting playlist through a static field. Callers build intents from the action and extra
 * constants, and onHandleIntent handles them in turn, calling loadPlaylist or savePlaylist. Each
 * outcome is reported two ways: through setStatus, which mirrors the status into shared
 * preferences read by getStatus and the is helpers, and through local broadcasts. Expanding works
 * on whatever playlist the last load or expand stored, so a load must succeed first. Cancel
 * intents act in onStartCommand by flagging the service and the active loader or builder, which
 * the worker checks when a load or expand finishes.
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
 * IntentService, so load, expand and save intents run one at a time on a worker thread. Each
 * step's status is also written to shared preferences so other components can poll it through
 * getStatus, and results go out as local broadcasts.
 */
public class Audio521079_PlaylistManager extends IntentService {
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.CANCEL";
	public static final String PREFS_NAME = "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager";
	public static final String PREFS_STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so once it is true every later load or expand
	 * in this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so cancel and onDestroy can reach the one in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Static so the loaded or expanded playlist outlives the service instance; the expand and save
	 * actions read it instead of taking a playlist in their intents.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Every ACTION_ constant starts with this prefix, followed by "broadcast." or "action.".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	static Intent createLoadIntent(Context aContext, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, aContext, Audio521079_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so a playlist from this intent is
		// accepted however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}
	
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    	// Reads the value setStatus commits, which lets any component with a context query
    	// progress without binding to the service.
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if(settings != null && settings.contains(PREFS_STATUS_KEY)) {
            // valueOf needs the stored string to be the name of a PlaylistStatus constant, which
            // setStatus guarantees by writing status.name().
            returnStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return returnStatus;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio521079_PlaylistManager() {
		super("Audio521079_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so a cancel takes effect at once instead
		// of waiting behind the job onHandleIntent is running.
		if(intent != null) {
	        final String action = intent.getAction();
			if(ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then reaches it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
	        final String action = intent.getAction();
			if(ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing name fails before any loader is created, so the error
				// broadcast carries no playlist id.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Check not cancelled
					if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// Check if loading failed
						if(currentPlaylist == null) {
							// The status in this broadcast is whatever loadPlaylist left, such as
							// STALE or NOT_FOUND.
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(newIntent);
						} else if(currentPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so a receiver
							// that calls getCurrentPlaylist sees the new one.
							Audio521079_PlaylistManager.setCurrentPlaylist(currentPlaylist);
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if(ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio521079_PlaylistManager.getCurrentPlaylist();
				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured before expanding so the cancel and error broadcasts below can still
					// name the source playlist.
					String playlistId = playlist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name forces saving off even if the extra asks for it.
					final boolean saveAfterExpanding = ("".equals(filename) ?
							false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// Check not cancelled
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesResID);
								String[] titlesArray = resources.getStringArray(titlesResID);
								String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								String[] trackTypesArray = resources.getStringArray(trackTypesResID);
								// Copy the source key and modes so the expanded playlist keeps its folder
								// and settings.
								playlistExpander.key = playlist.key;
								playlistExpander.expandMode = playlist.expandMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;

								// The four resource arrays are passed together to addTracks, and
								// build returns the new playlist; the builder stays in
								// playlistExpander so a cancel can reach it meanwhile.
								expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Cancellation is checked before the result, so a build that finished but was
					// cancelled is still reported as CANCELLED_EXPANDING.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						// EXPANDED is committed before the broadcast; if a save follows, the
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio521079_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if(ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio521079_PlaylistManager.getCurrentPlaylist();
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING
				// instead.
				savePlaylist(playlist, filename);
			} else if(ACTION_PLAYLIST_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	// Load the playlist saved under the given file name; null if stale, cancelled or failed
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist currentPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// The clock is read before loading. With the one-day default, a playlist saved two
				// hours earlier has an age of 7,200,000 ms, which is within 86,400,000, so it is
				// FRESH. A timestamp later than now gives a negative age and counts as STALE
				// unless maxAgeMillisecs is 0 or below.
				long time = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// Check not cancelled
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = time - playlistStore.timestamp;
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						currentPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(currentPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		boolean savedPlaylist = false;
		if(currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A save replaces playlistStore with a loader that wraps the playlist, so a cancel or
			// onDestroy now reaches this save instead of the last load.
			playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					savedPlaylist = true;
				} catch(IOException ie) {
					ie.printStackTrace();
				}
				if(savedPlaylist) {
					setStatus(PlaylistStatus.SAVED);
					Intent newIntent = new Intent();
					newIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(newIntent);
				}
			}
		}
		// Covers both a rejected argument and a failed write, so every call ends in SAVED or
		// ERROR_SAVING.
		if(!savedPlaylist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		// commit is synchronous, so getStatus elsewhere sees the new value as soon as this
		// returns.
		status = playlistStatus;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if(settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(PREFS_STATUS_KEY, status.name());
        		editor.commit();
        	}
    	}
	}
	
	/**
	 * Takes the status from the field, so callers must call setStatus first; each call site does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(ACTION_BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			newIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(newIntent);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save still in progress is not
		// cut short when the service stops.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

}
