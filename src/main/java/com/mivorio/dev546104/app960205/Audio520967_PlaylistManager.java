/*
 * Loads, expands and saves the app's single current playlist on an IntentService worker thread and
 * reports each outcome as a local broadcast. Static helpers build a LOAD intent, expose the shared
 * current playlist, and read the status that setStatus writes to SharedPreferences on every
 * transition, so other components can poll it. LOAD replaces the current playlist with one read
 * from a file. EXPAND rebuilds it with extra tracks from four string-array resources, and SAVE
 * writes it out through PlaylistLoader. A CANCEL intent flags the running loader or builder from
 * the main thread and stops the service.
 */
package com.mivorio.dev546104.app960205;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app960205.Playlist.PlaylistBuilder;
import com.mivorio.dev546104.app960205.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, since a queued CANCEL would only run after the
 * current job. Each status change is also stored in SharedPreferences so getStatus can report it
 * from other components.
 */
public class Audio520967_PlaylistManager extends IntentService
{
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A maximum age of 0 makes loadPlaylist accept a saved playlist however old; a LOAD intent
		// without this extra gets one day (86400000 ms) instead.
		final Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.action.LOAD", null, context, Audio520967_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_TAG;
	}
	
	/**
	 * Shared through the static accessors; LOAD and a successful EXPAND replace it, and SAVE
	 * writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned until setStatus has stored a value. valueOf throws
		// IllegalArgumentException for a stored string that is not a constant name, and setStatus
		// only stores enum names.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private static final String PLAYLIST_MANAGER_ACTION_TAG = "com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.";
	
	/**
	 * Written by onStartCommand and onDestroy on the main thread while onHandleIntent reads them
	 * on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader loader;
	/**
	 * Set in onCreate; every broadcast goes through it, so the broadcasts stay inside the app.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio520967_PlaylistManager()
	{
		super("Audio520967_PlaylistManager");
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
	 * is young enough. Otherwise it returns null, and the status is NOT_FOUND, ERROR_LOADING or
	 * STALE, or is still LOADING after a silent failure or a cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// E.g. with the one-day limit of 86400000 ms, a playlist stamped 90000000 ms
					// earlier is STALE. A timestamp later than the clock gives a negative age,
					// which is also STALE unless the limit is non-positive.
					final long loaderAge = currentTimeMillis - this.loader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age
					if (
							(maxAgeMillisecs <= 0L) ||
							((loaderAge >= 0L) && (loaderAge <= maxAgeMillisecs)))
					{
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before PLAYLIST_LOADED is broadcast and before
						// onHandleIntent replaces currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// During SAVING the loader field holds the saver, so it is left alone then. A pending or
		// running load or expansion is cancelled because the worker thread may still be using it.
		if (
				(status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (
				(expander != null) &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips the load and reports ERROR_LOADING.
				if (!"".equals(filename) && (filename != null))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A CANCEL that arrived during the load wins even if a playlist was read;
					// nothing is stored or broadcast as loaded then.
					if (
							cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING when the loader failed without throwing.
							broadcastIntent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio520967_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four ids default to 0 and go to getStringArray without a check, so an
					// EXPAND intent needs every one of them.
					final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME");
					// A missing FILENAME is null and passes this test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
							"com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before building, so a CANCEL handled while this intent waited in the
					// queue stops the expansion early.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the expander field so that onStartCommand and onDestroy can
							// cancel it mid-build.
							this.expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final PlaylistBuilder builder = this.expander;
								// Copies the current track, modes and key (hence folder) so playback continues on
								// the expanded playlist.
								builder.currentIndex = currentPlaylist.getCurrentIndex();
								builder.repeatMode = currentPlaylist.repeatMode;
								builder.shuffleMode = currentPlaylist.shuffleMode;
								builder.key = currentPlaylist.key;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
					// if a playlist came back.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// shared reference switches to the expanded one just after, before
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio520967_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving runs within this same worker call, so SAVED or ERROR_SAVING
							// follows EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is when this intent runs, so a SAVE queued
				// after an EXPAND writes the expanded playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
		// can reach a job already in progress. The flags are set first and stopSelf then ends the
		// service. The CANCEL intent is still handed to super, and onHandleIntent ignores it.
		if (
				(intent != null) &&
				"com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy leaves it alone while SAVING. save
			// throws IOException on failure, and only then is ERROR_SAVING broadcast.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the in-memory status and the stored copy. commit writes synchronously, so getStatus
	 * sees the new value before the next step.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app960205.Audio520967.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			if (prefEditor != null)
			{
				// Stored as the enum name so that getStatus can turn it back with valueOf.
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
}
