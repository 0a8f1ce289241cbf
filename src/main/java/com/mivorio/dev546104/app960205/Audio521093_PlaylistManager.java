/*
 * Runs playlist work one request at a time: onHandleIntent sends LOAD, EXPAND and SAVE intents to
 * loadPlaylist, the resource-array expansion and savePlaylist, and reports each outcome as a local
 * broadcast. Every status change goes through setStatus, which updates the volatile field and
 * commits the same value to preferences for the static query helpers. The static currentPlaylist
 * links the actions: a successful load or expansion stores it, and EXPAND and SAVE read it, so
 * they need an earlier load or setCurrentPlaylist. CANCEL is acted on in onStartCommand, which
 * marks the live loader or builder cancelled and then calls stopSelf.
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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Each step's
 * status is written to shared preferences so other components can read it through getStatus
 * without binding to the service.
 */
public class Audio521093_PlaylistManager extends IntentService 
{
	private static final String PreferencesName = Audio521093_PlaylistManager.class.getPackage().getName() + ".Audio521093.PlaylistManager";
	private static final String ActionPrefix = Audio521093_PlaylistManager.class.getPackage().getName() + ".Audio521093.PlaylistManager.";
	private static final String ExtraPrefix	= Audio521093_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
	private static final String BroadcastPrefix = ActionPrefix + "broadcast.";
	public static final String ACTION_LOAD = ActionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	public static final String ACTION_CANCEL = ActionPrefix + "action.CANCEL";
	public static final String ACTION_SAVE = ActionPrefix + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = BroadcastPrefix + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BroadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BroadcastPrefix + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BroadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BroadcastPrefix + "ERROR";
	public static final String EXTRA_FILE_EXPIRY_MILLISECS  = ExtraPrefix + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = ExtraPrefix + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = ExtraPrefix + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = ExtraPrefix + "STATUS";
	public static final String EXTRA_FILES_RES_ID = ExtraPrefix + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = ExtraPrefix + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent carries no expiry
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand and read by onHandleIntent on the worker thread, hence volatile;
	 * both LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance; it is written by broadcastPlaylistLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;

	public Audio521093_PlaylistManager() 
	{
		super(Audio521093_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * An expiry of 0 turns off the age check in loadPlaylist, because that check runs only when
	 * the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
    	Intent load = new Intent(ACTION_LOAD, null, context, Audio521093_PlaylistManager.class);
    	load.putExtra(EXTRA_FILENAME, filename);
    	load.putExtra(EXTRA_FILE_EXPIRY_MILLISECS, 0L);
        return load;
    }

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException; a cancelled
	 * or failed loader leaves the status at LOADING, and every other outcome sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long ageExpiryMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load runs, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// cancelled or failed; the status is left as it is
					return null;
				}
				
				// found it! see how old it is...
				long age = now - loader.timestamp;
				// Example: limit 86,400,000 and a timestamp 90,000,000 ms before now gives age
				// 90,000,000, which is over the limit, so STALE. A timestamp in the future gives a
				// negative age and is also stale.
				if ((ageExpiryMillisecs > 0) && ((age < 0) || (age > ageExpiryMillisecs)))
				{
					// it's too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before broadcastPlaylistLoaded makes it
				// the current one.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} 
			catch (FileNotFoundException e) 
			{				
				// the file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Reads preferences instead of the field, so any component can call it without the service
	 * running; returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
		{
			stat = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	public static String getActionPrefix()
    {
    	return ActionPrefix;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
	{
    	currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Success sets SAVED and broadcasts the filename. An IOException is printed and
	 * ends the same way as bad input.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING is set before the loader is created, so onDestroy, which skips loaders while
			// SAVING, cannot cancel a save in progress.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL arriving now sets the saving loader's
			// state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus called from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers pass null for whichever of filename or playlist id they lack; the extra is then left
	 * out.
	 */
	private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
    	{
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
        if (playlistId != null)
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context )
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context )
	{
		PlaylistStatus stat = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
		return stat == PlaylistStatus.LOADING  || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context )
	{
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING  || stat == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{		
		// A SAVING loader is left alone. A loader or builder that is running or pending is
		// cancelled, so work in progress doesn't outlive the service.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
			
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				String filename;
				long ageExpiryMillisecs;
				// LOADING is committed before the filename is checked, so getStatus reports the
				// load at once, even one that is rejected below.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0, which disables
				// expiry.
				ageExpiryMillisecs = intent.getLongExtra(EXTRA_FILE_EXPIRY_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, ageExpiryMillisecs);
				// Was it cancelled ? Check the outcome of the load
				if (cancelled || (loader != null && loader.isCancelled() )
    					            || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// report whether the playlist was loaded
				broadcastPlaylistLoaded(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action))
	        {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once, so a later setCurrentPlaylist does not change the base
				// during this expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					String basePlaylistId = basePlaylist.id;
					Playlist expanded = null;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding  = ! "".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that came before this point stops the action before any resource
					// arrays are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) 
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before the tracks are added, so onStartCommand
							// or onDestroy can cancel it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(
									basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] tracktypes = res.getStringArray(trackTypesId);
		        				
								// copy parameters from original playlist
								expander.key = basePlaylist.key;
								expander.expandMode = basePlaylist.expandMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.shuffleMode = basePlaylist.shuffleMode;

								// expand the resource arrays and create a new
								// playlist object from the outputs
								expanded = expander.addTracks(
									files,										
									titles,
									descriptions,
									tracktypes).build();
							}
						}
					}
		        	// Was it cancelled ? Check the outcome of the expansion
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
	       			}
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastExpanded, called next, is what makes the expanded playlist
						// current.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expanded != null) 
						{
							broadcastExpanded(expanded);
						}
						// if we're saving after expanding, call the save routine. Expanded is now
						// the current playlist.
						if (saveAfterExpanding)
						{
							// savePlaylist overwrites EXPANDED with SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} 
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					return;
				}
				else
				{
					// Reached when nothing has been loaded or set yet, so the error broadcast has
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// savePlaylist sets SAVING again only on valid input; on bad input it goes
	        	// straight to ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist playlistToSave = currentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	this.savePlaylist(playlistToSave, filename);
	        }
			else if (ACTION_CANCEL.equals(action))
			{	
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * On success the playlist is stored as current before the broadcast, so receivers calling
	 * getCurrentPlaylist see it. On failure the status extra shows STALE, NOT_FOUND,
	 * ERROR_LOADING, or LOADING for a loader that failed without throwing.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
    	if (playlist != null)
    	{
    		Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
    	}
    	else
    	{
    		Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
    	}
    }

	private void broadcastExpanded(Playlist playlist) 
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, as in broadcastPlaylistLoaded, so receivers get the expanded
			// playlist from getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL takes
	 * effect at once. The intent is still passed to super and queued, and onHandleIntent later
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
