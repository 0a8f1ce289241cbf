/*
 * Runs playlist jobs requested by intents: loading a saved playlist, expanding the current
 * playlist with tracks from string-array resources, and saving it, each ending in a local
 * broadcast of success or error. Each step records a PlaylistStatus both in a volatile field and
 * in shared preferences, so other components can poll progress. A cancel intent is handled on the
 * main thread in onStartCommand; it sets flags on the active loader or builder, which the worker
 * thread checks after its job returns. The static currentPlaylist links the steps: a load fills
 * it, an expand reads and replaces it, and a save writes it out.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: onHandleIntent runs queued intents one at a time on a worker thread, while
 * onStartCommand runs on the main thread. The status is also stored in shared preferences so that
 * getStatus can be called from a context other than this service.
 */
public class Audio521055_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS";

	private static final String PREFS_FILE = "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Action and broadcast names begin with this prefix; the extra keys do not, since they lack
	 * the Audio521055 segment.
	 */
	public static String getActionPrefix() {
		return("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.");
	}

	/**
	 * Static, so it is shared by every instance of this service and by callers of
	 * setCurrentPlaylist and getCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so at any time it refers to whichever of the two ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Nothing shown here resets it, so once set it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistBuilder expander;

	public Audio521055_PlaylistManager() {
		super("Audio521055_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521055_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness test in loadPlaylist; an intent without this
		// extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Returns UNKNOWN if the service has never written a status; every stored value comes from
	 * setStatus via name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_STATUS)) {
				status = (PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())));
			}
		}
		return(status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and in isSavingOrExpanding.
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			loading = true;
		}
		return(loading);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			saving = true;
		}
		return(saving);
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if((status == PlaylistStatus.EXPANDING)) {
			expanding = true;
		}
		return(expanding);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
	 * at a time and would reach the cancel only after the current job ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					// The loader's state is written directly; loadPlaylist then sees isCancelled()
					// when load returns.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// A save also uses loader, so while the status is SAVING the loader is left alone.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 (no age limit); without the extra the limit is one
				// day.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillis);
					// Broadcast the result unless the load or expand was cancelled
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only when a loaded result is
								// broadcast.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, fileName);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING
							// from loadPlaylist, or still LOADING when the loader reported failure
							// without throwing.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String id = playlist.id;
					// Each id must name a string-array resource; all four extras default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if(!cancelled) {
						if(playlist != null) {
							Resources res = getResources();
							if(res != null) {
								// The builder is stored in the field before tracks are added, so a
								// cancel arriving during addTracks can reach it.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descsResId);
									String[] types = res.getStringArray(typesResId);
									Playlist.PlaylistBuilder builder = expander;
									// Key and the expand, repeat and shuffle modes are copied so
									// the expanded playlist keeps the original's settings.
									builder.key = playlist.key;
									builder.expandMode = playlist.expandMode;
									builder.repeatMode = playlist.repeatMode;
									builder.shuffleMode = playlist.shuffleMode;
									expandedPlaylist = builder.addTracks(files, titles, descs, types).build();
								}
							}
						}
					} else {
						// Reached when a cancel came before this EXPAND began; the error names the
						// current playlist's id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Checked after build, because cancel can arrive while tracks are being
					// added.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion, not
							// expandedPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							if(expandedPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before any save, so a later SAVE intent writes the
								// expanded version.
								currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							if(saveAfterExpanding) {
								// The save runs on this same worker thread, moving the status from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With a null playlist or file name, savePlaylist goes straight to ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null whenever the load is cancelled, fails, is stale or throws; in those cases the
	 * status says why, except that a cancelled or failed load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long timeStarted = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit of 86,400,000 ms and a file stamped two days
					// before the start, age is 172,800,000 ms, over the limit, so the status is
					// STALE and null is returned. A negative age, a stamp later than the start, is
					// also treated as stale.
					long ageMillis = timeStarted - loader.timestamp;
					if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Becomes true only when save returns without throwing; every other path ends in
		// ERROR_SAVING and an error broadcast carrying the file name.
		boolean success = false;
		if((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and replaces the field; this is why
			// onDestroy skips the loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(resultIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves readers in this process, and the preferences serve getStatus.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers set the error status first; every call site above
		// does.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
}
