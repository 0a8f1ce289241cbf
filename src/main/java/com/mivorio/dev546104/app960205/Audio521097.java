/*
 * Shows one playlist of audio tracks, driving playback through a bound AudioService and downloads
 * through a bound AudioCacheService. The playlist is either built at creation from four parallel
 * resource arrays or, when those arrays mark it expandable, loaded, expanded and saved by
 * Audio521097_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * undoes each of these, so the two must stay paired. Shuffle and repeat modes are re-read from a
 * named preferences file on every use. Setting a track as a system sound passes through
 * write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.mivorio.dev546104.app960205;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener. refreshPlaylistAdapter
 * passes this object to the PlaylistAdapter, so row taps reach onItemClick and long-presses reach
 * onCreateItemContextMenu, while onCreate registers it on each control button so presses reach
 * onClick.
 */
public class Audio521097 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	@Override
	protected void setContentView() {
		// onCreate dereferences R.id.recycler from this layout without a null check, so audio_main
		// must contain it; the control buttons and the music_controls stub are each looked up and
		// skipped when absent.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Also read by CacheSyncTask.onPostExecute through its activity reference, and its adapter is
	 * what every handler redraws with notifyDataSetChanged after the playlist or cache state
	 * changes.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track type and file arrays describe a playlist that
	 * Audio521097_PlaylistManager must expand; it decides between loading and building in
	 * onCreate, whether onStop saves, and whether onRestart checks the manager status. It survives
	 * recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and after each use. While true, refreshPlaylistAdapter and the service
	 * connection play track 0 once both the playlist and the service exist and the service is
	 * stopped or paused on another playlist.
	 */
	private boolean refreshPending;
    /**
     * Set while the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

	/**
	 * Set only in onCreateOptionsMenu and only when needRefreshAction is true, so
	 * updateRefreshMenu and hideRefreshProgress must tolerate null.
	 */
	private MenuItem refreshMenuItem;	// May be null on first call
	/**
	 * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved in the bundle so a rotation during expansion keeps the progress
	 * shown.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether the refresh item stays in the options menu; it is raised whenever the
	 * playlist is found to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until onCreate builds it or PlaylistManagerReceiver delivers it, and the service
	 * connection may swap in the service's own object when both describe the same playlist. Most
	 * handlers check it for null first.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheInterface playlistLoader;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Index passed to ActivityTitles.getTitle for the fallback share text; -1 until onCreate asks
	 * ActivityTitles for the default.
	 */
	int titleResId = -1;
	/**
	 * These two carry a set-as-sound request across the permission dialogs, the system settings
	 * screen and the permission callback, since those callbacks do not carry the track index. -1
	 * in either means nothing pending, and every path resets both when it finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Extra names read by AudioService; every playback and bind intent built here sends player
	 * type 0.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app960205.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app960205.extra.TRACK_INDEX";
	/**
	 * File name the playlist manager loads from and saves to; it is also handed to
	 * createLoadIntent for the download-and-play reload.
	 */
	private static final String PLAYLIST_FILENAME = "Audio521097_playlist.json";
	/**
	 * Key given to every builder for this playlist, both the fixed one in onCreate and the
	 * template in expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Audio521097/playlist_960205_546104_521097";

    private PlayerType playerType = PlayerType.STREAM;

	private CacheSyncTask cacheSyncTask;

	/**
	 * One Toast reused by showToast, so repeated taps on the shuffle or repeat indicators replace
	 * the text instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Toolbar colors
	private int selectedTint = 0xdfffffff;		// A bit less-than-opaque white
	/**
	 * Both tints start at the same translucent white and are overwritten by applyThemeColors; the
	 * indicator methods use unselectedTint for OFF or SEQUENTIAL and selectedTint for an active
	 * mode.
	 */
	private int unselectedTint = 0xdfffffff;	// A bit less-than-opaque white

	/**
	 * True only between onServiceConnected and onStop or a disconnect; playTrack binds again when
	 * it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not issue a second
	 * bind while the first connection is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags gate which context menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the options menu or is
	 * removed.
	 */
	private boolean shareMenuVisible = true;

    /**
     * Toolbar background colour copied onto the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text shown as the track title. setTrackTitle keeps it even when the view is missing,
     * and it is saved in the bundle so onCreate can show it again before the service reconnects.
     */
    private String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * All four receivers go through this in-process manager, so broadcasts from the services must
	 * be sent through LocalBroadcastManager to arrive here.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flips on each blinkTimer tick; the next tick shows the time view when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, so runnables posted from the metadata
	 * task listeners run on the main thread where dialogs may be shown and removed.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when absent. Whichever of
	 * refreshPlaylistAdapter or onServiceConnected first sees both a playlist and a service
	 * consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio521097_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Layouts without the stub simply lack music controls; every later lookup of those views
		// checks for null.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady uses to find the controls bar by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons need only the listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Single-column list whose adapter is attached later by refreshPlaylistAdapter, once a
		// playlist exists.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 means no title has been chosen yet.
		if (titleResId == -1) {
			titleResId = ActivityTitles.getDefaultIndex(this);
		}

		// Restore the saved state
		boolean restoringTrackInfo;
		// restoringTrackInfo ends up true when the dialog was showing or when a metadata fetch was
		// pending, which is signalled by a saved pendingTrackInfoItem. It later forces a zero
		// maximum age for the saved playlist load.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_INTENT_ITEM);
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(PLAYBACK_CURRENT_STATUS_KEY);
			// Shows the saved title immediately, before the service connects and refreshPlaybackUi
			// can supply the now-playing text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean(ACTION_BAR_PROGRESS_VISIBLE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(ACTION_BAR_REFRESH_ADDED_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Consumed once playlist and service are both available, in refreshPlaylistAdapter or
			// onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// While the manager is neither loading nor expanding, an expandable playlist is loaded by the
		// service, while a fixed one is built here from resources.
		if (!Audio521097_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the type and file arrays; an expandable playlist always shows the
			// refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio521097_track_types,
					R.array.Audio521097_track_files);
			if (playlistExpandable) {
				// The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast, and the latter starts an expansion. The age of 86400000 ms is 24 × 60
				// × 60 × 1000, one day.
				needRefreshAction = true;
				// Load the saved playlist (one day maximum age unless track info is being restored)
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed playlist is built directly from the four parallel arrays. Its id is the
				// class name, the same id expandPlaylist gives its template and the download
				// intent sends as PLAYLIST_ID.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_PATH;
				Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Audio521097_track_files,
						R.array.Audio521097_track_titles,
						R.array.Audio521097_track_descriptions,
						R.array.Audio521097_track_types);
				// Modes come from preferences so a rebuilt playlist keeps the user's last shuffle
				// and repeat choice.
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy, so nothing is built here and playlist stays null until a
			// manager broadcast delivers it. Only a fresh start recomputes expandability; a
			// restore keeps the values read from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio521097_track_types, R.array.Audio521097_track_files);
			}
			// If the menu does not exist yet, updateRefreshMenu only records the request and
			// onCreateOptionsMenu shows the progress later.
			if (Audio521097_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the tints from the toolbar theme until
		// onToolbarSwatchReady supplies a real colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio521097_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * backgroundColor -1 means no swatch colour, so the controls bar keeps its background, while
	 * foregroundColor is still passed on and -1 there again means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			// Get a reference to the music controls
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the theme colors
		applyThemeColors(foregroundColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Play, pause, prev, next and both time labels take selectedTint, while the shuffle and repeat
     * indicators take unselectedTint, derived as the theme's secondary text colour from
     * selectedTint. With primaryColor -1 and no toolbar_theme attribute both tints keep their
     * previous values, initially the translucent white.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 is also the int value of opaque white 0xffffffff, so that colour takes the theme
        // branch rather than being used as given.
        if (primaryColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, attr));
                selectedTint = primaryColor;
            }
        } else {
            selectedTint = primaryColor;
        }
        // Without a toolbar theme the indicators use the same colour as the other controls.
        unselectedTint = selectedTint;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            unselectedTint = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, attr), selectedTint);
        }

        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(selectedTint);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(selectedTint);
        }
        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicator colours set here are the starting state only; updateShuffleIndicator and
        // updateRepeatIndicator recolour them whenever a mode changes.
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(selectedTint);
        }
    }

	/**
	 * Everything acquired here is released in onStop. Each receiver is created and registered only
	 * when its field is null, so a second onStart without an onStop registers nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Check the streaming preference
        playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the service
		if (!serviceBound && !bindRequested) {
			// bindRequested is raised before bindService so a later onStart or a playTrack call
			// skips a duplicate bind while this connection is pending.
			bindRequested = true;
			Intent playbackIntent = new Intent("com.mivorio.dev546104.app960205.audio.action.START", null,
					this, AudioService.class);
			// The START action and player type 0 reach the service with the bind;
			// onServiceConnected then syncs playlists and handles autoplay.
			playbackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the cache service
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register for broadcasts from the cache service
		if (audioCacheServiceReceiver == null) {
			// Each LOADED broadcast from the cache service starts a fresh CacheSyncTask through
			// AudioCacheServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Register for broadcasts from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// All four receivers use LocalBroadcastManager, so only in-process broadcasts
				// arrive. Each one is unregistered and nulled in onStop.
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register for result callback from the ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev546104.app960205.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register for playlist load callback
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// If the service has not connected yet this shows the disabled state, and
		// onServiceConnected calls it again once audioService is set.
		refreshPlaybackUi();
		return;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track info data
        if (pendingTrackInfoItem != null) {
            // Saved only while a metadata fetch is pending; its presence makes onCreate treat the
            // restart as restoring track info.
            outState.putParcelable(TRACK_INFO_INTENT_ITEM, pendingTrackInfoItem);
        }
        outState.putString(Audio521097.TRACK_INFO_LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(Audio521097.TRACK_INFO_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Audio521097.TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(Audio521097.TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(Audio521097.TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(Audio521097.TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(Audio521097.TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(Audio521097.TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(Audio521097.TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(Audio521097.ACTION_BAR_PROGRESS_VISIBLE_KEY, refreshProgressActive);
		outState.putBoolean(Audio521097.ACTION_BAR_REFRESH_ADDED_KEY, needRefreshAction);
		outState.putBoolean(Audio521097.IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(Audio521097.PLAYBACK_CURRENT_STATUS_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the smart playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio521097_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so a save is not queued on
			// top of a running one.
			savePlaylistToService();
		}

		// Stop the cache sync task
		if (cacheSyncTask != null) {
			// cancel(true) also sets isCancelled, which the task's loops test on every item, and
			// onPostExecute is skipped for a cancelled task.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the service
		if (serviceBound) {
			// Both flags are cleared so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Disconnect from the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister for broadcasts from the cache service
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Unregister for broadcasts from the audio service
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for broadcasts from the ringtone service
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister for broadcast from Playlist Manager
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references to local views
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view and forgets any deferred progress request.
		hideRefreshProgress();
		return;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save list state
		savePlaylistState();

        // The flag raised in onRetainCustomNonConfigurationInstance lasts only until the next
        // pause.
        retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
		return;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			// Config the "share" item for Action Bar display
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

					// Set the action bar icon
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the "share" menu item
			menu.removeItem(R.id.share);
		}

		// Hang on to the refresh menu item for use later
		if (needRefreshAction) {
			// refreshMenuItem must be captured before updateRefreshMenu runs, otherwise the
			// deferred request would just be recorded again.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's three-argument variant rather than the
		// framework method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Check for async expansion of smart playlist (if enabled)
		if (playlistExpandable) {
			AdLoader.resume();
			final PlaylistStatus status = Audio521097_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist (one day maximum age)
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the playlist shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the playlist repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			MenuItem item = null;
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					// An empty or null title shows the track_has_no_title text instead.
					if (text == null || text.length() <= 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				{
					// Each optional field hides its heading, divider and text together when empty;
					// artist, album, year, stream statistics and description follow the same
					// pattern.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String text = trackInfoArtist;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					String text = trackInfoAlbum;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					String text = trackInfoYear;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					String text = trackInfoShoutcast;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					String text = trackInfoDescription;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);

							// The scroll restore is posted to the view's queue instead of run at
							// once, so it is applied after the text just set is laid out;
							// trackInfoScrollY comes from the bundle or is 0 after showTrackInfo.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		// The progress dialog is also re-prepared after recreation, which is why a restored
		// pendingTrackInfoItem restarts its fetch here.
		case 3: {
                final AudioItem item = pendingTrackInfoItem;
                // Nothing to fetch, so the dialog is removed on the next pass of the main loop
                // instead of inside this preparation callback.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                if (item.trackType.isLive()) {
                    // Fetch the Icecast metadata if possible
                    if (isNewUrl(item.url)) {
                        // Live items fetch stream statistics unless the URL matches lastBadHtml;
                        // isNewUrl is also false for a null URL, which goes straight to showing
                        // the info with empty statistics.
                        pendingTrackInfoItem = item;

                        // Fetch the information in a background task
                        final InfoFetchListener shoutcastMetadataFetchListener = new InfoFetchListener() {
                            @Override
                            public void onPostExecute(InfoResult result) {
                                InfoResult newResult = result;
                                // A null result still shows the dialog, using empty statistics.
                                if (result == null) {
                                    newResult = ShoutcastInfo.empty();
                                }
                                showTrackInfo(item, (ShoutcastInfo) newResult);
                            }

                            @Override
                            public void onCancelled() {
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(shoutcastMetadataFetchListener);
                        metadataTask = fetchTask;
                        fetchTask.execute(item.url);
                        break;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    break;
                }

                // Non-live items fetch their own metadata: assets through an AssetInfoTask and all
                // others through a StreamInfoTask.
                pendingTrackInfoItem = item;
                final InfoFetchListener listener = new InfoFetchListener() {
                    @Override
                    public void onPostExecute(InfoResult result) {
                        // Only a ShoutcastInfo result fills the statistics; any other result type
                        // shows the item with empty statistics.
                        showTrackInfo(item, result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
                    }

                    @Override
                    public void onCancelled() {
                    }
                };
                if (item.isAsset()) {
                    // Fetch the local media metadata
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String filename = item.url;
                        String folder = playlist.folder;
                        // Asset path is the playlist folder joined with the item URL: folder
                        // "tracks" and URL "a.mp3" give "tracks/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        String path = (folder == null || "".equals(folder)) ? filename : folder + "/" + filename;
                        assetTask.execute(getAssets().openFd(path));
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        break;
                    }
                }

                // Fetch Streaming metadata
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                // The task is kept in metadataTask so cancelling the progress dialog or destroying
                // the activity can cancel it.
                metadataTask = streamTask;
                streamTask.execute(item.url);
            }
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the OK button and cancelling clear showingTrackInfo, so a later
							// rotation does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}

		case 3: {
                // Indeterminate because the fetch tasks report no progress here.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the metadata download
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            // Clear the saved item and remove the dialog
                            pendingTrackInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) create and prepare
                            // a fresh one. This runs only when a task is active; otherwise
                            // cancelling just dismisses the dialog.
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			// The share text is built in three tiers: the service's now-playing text and current
			// URL, then the activity playlist's current item, then the activity title.
			String nowPlayingText = "";

			if (audioService != null && audioService.hasTrack()) {
				final String text = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as if it were a title.
				if (text != null && text.length() > 0 &&
						!text.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							text);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Used only when the service has no track and the playlist has a current index.
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			// Falls back to the activity title when neither tier produced text.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						ActivityTitles.getTitle(this, titleResId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(share);

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Always shows the no_current_track toast and reports the item handled.
		case R.id.goto_current_track:
			// Playlist is scripted - no current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			// Sends the service's stop action through startService; the item is handled even
			// without a bound service.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first, then asks the manager to rebuild the playlist from
			// resources and shows refresh progress until PLAYLIST_EXPANDED or an expansion error
			// arrives.
			savePlaylistState();
			expandPlaylist();
			handled = true;

			getEventName();
			getActivityTitleForAnalytics();
			break;

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts, then wraps it in
     * listening_to. Title "Song", artist "Ann", no album, year "1999" and URL u give "Song (Ann,
     * 1999) u". An item without a title contributes only its URL, and a null item contributes an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String nowPlayingText = "";
        if (nowPlaying != null &&
                nowPlaying.title != null && nowPlaying.title.length() > 0) {
            final String title = nowPlaying.title;
            final String artist = nowPlaying.artist;
            final String album = nowPlaying.album;
            final String year = nowPlaying.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            nowPlayingText = title;
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            if (nowPlaying.hasUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += nowPlaying.url;
            }
        } else if (nowPlaying != null) {
            if (nowPlaying.url != null && nowPlaying.url.length() > 0) {
                nowPlayingText = nowPlaying.url;
            }
        }
        // The inner text is wrapped even when it is empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

	/**
	 * Applies the mode to the service, the local playlist, the indicator and preferences, in that
	 * order; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String optionalToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the getRepeatMode call that follows in
				// onPrepareOptionsMenu or onClick already sees the new value.
				editor.commit();
			}
		}

		// Optional
		if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
			showToast(optionalToastMessage);
		}

		return;
	}

	/**
	 * Sets the shuffle mode on both the local and the service playlist, redraws the indicator and
	 * stores the mode name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String optionalToastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Re-shuffle the playlist whenever shuffling is turned on
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Re-shuffle the playlist whenever shuffling is turned on
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled only when there is no local playlist or
				// hasSameOrder says it differs from the one just shuffled, so the two are not
				// shuffled independently when they already agree.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Optional
		if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
			showToast(optionalToastMessage);
		}

		return;
	}

	private void showToast(String optionalToastMessage) {
		if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
			// The Toast is created once with empty text and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(optionalToastMessage);
				toast.show();
			}
		}
		return;
	}

	/**
	 * The same click listener receives both buttons, so callers tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(final String message,
			DialogInterface.OnClickListener dialogListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, dialogListener)
		.setNegativeButton(android.R.string.cancel, dialogListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
		return;
	}

	/**
	 * Before API 23 the permission is granted at install time, so the check passes without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Sets the system sound once the storage permission is granted
	private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
		// Stored before any dialog appears because the dialog listener and the permission callback
		// read these fields instead of the parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is sent only after the user confirms; declining
			// or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio521097.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code doubles as the sound type: onRequestPermissionsResult maps 1, 2 and
			// 3 back to ringtone, notification and alarm.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Storage permission is already held, so the sound is set at once. RC_SET_ALARM (3), for
		// example, becomes RingtoneManager.TYPE_ALARM; unknown codes do nothing.
		switch (requestCode) {
			case RC_SET_RINGTONE:
				setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_SET_NOTIFICATION:
				setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_SET_ALARM:
				setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Asks the user to open the system "modify settings" screen
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The pending request survives the trip to the system settings screen, and
		// onActivityResult resumes it through checkStoragePermissionThenSet.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this application's
						// own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app960205"));
						startActivityForResult(intent, RC_PERMISSION_WRITE_SETTINGS);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RC_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RC_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RC_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// An id of -1 carries no track index, so the base class handles it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 4 are the sound and share entries added as literals in onCreateItemContextMenu.
		// The CONTEXT_MENU_GROUP_* values (6 and 11 to 19) must not reuse them.
		switch (item.getGroupId()) {
		case 1:		// Ringtone
			if (ringtoneMenuEnabled) {
				// Without the write-settings permission the user is first sent to the system
				// screen, and the pending request resumes from onActivityResult.
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(RC_SET_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(RC_SET_RINGTONE, id);
				}
				return true;
			}
			break;

		case 2:		// Notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(RC_SET_NOTIFICATION, id);
				} else {
					requestWriteSettingsPermission(RC_SET_NOTIFICATION, id);
				}
				return true;
			}
			break;

		case 3:		// Alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(RC_SET_ALARM, id);
				} else {
					requestWriteSettingsPermission(RC_SET_ALARM, id);
				}
				return true;
			}
			break;

		case 4:		// Share
			if (shareMenuEnabled) {
				// Shares the text for the long-pressed row rather than the playing track; a
				// missing item or playlist shows an error toast and the item is not consumed here.
				String extra = "";
				Intent sharingIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(id);
					if (shareItem != null) {
						extra = buildNowPlayingText(shareItem);
						if (extra.length() == 0) {
							extra = getString(R.string.listening_to,
									ActivityTitles.getTitle(this, titleResId));
						}

						sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, extra);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sharingIntent != null) {
					startActivity(sharingIntent);
					return true;
				}
			}
			break;

		case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				// Only remote, non-live items can be downloaded; a live stream has no finite file
				// to cache.
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
					// Distinct request codes keep each download's PendingIntent separate. With
					// flags 0, asking again for an equal intent under the same code returns the
					// existing PendingIntent with its old extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					// Intent that starts playback once the download is done
					Intent playIntent = new Intent("com.mivorio.dev546104.app960205.audio.action.PLAY",
							null, this, AudioService.class);
					// The service receives the track index, playlist id, manager action prefix,
					// optional title, and a PendingIntent that reloads the saved playlist file, so
					// playback can start after the download even without this activity.
					playIntent.putExtra(EXTRA_TRACK_INDEX, id);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_MANAGER_PREFIX",
							Audio521097_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TITLE", title);
					}
					Intent loadIntent = Audio521097_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// If no PendingIntent can be created, an error toast is shown and the item is
					// still consumed.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// Uses the bound cache service when available; otherwise a DOWNLOAD intent
					// with the URL and autoplay extras starts the cache service with the same
					// request.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.url, false, true, autoplayIntent);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(cacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		// Same download path as download-and-play but without autoplay, and only for remote items
		// that are not live.
		case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote()) {
					// Only add to cache if it not a stream
					if (!audioItem.trackType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the item falls through unhandled.
		case CONTEXT_MENU_GROUP_CANCEL_CACHE:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
					return true;
				}
			}
			break;

		// Both groups simply play the chosen track through playTrack.
		case CONTEXT_MENU_GROUP_PLAY_TRACK:
		case CONTEXT_MENU_GROUP_QUEUE_TRACK:
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the service is playing this playlist and the chosen row is
		// its current track; otherwise the selection falls through.
		case CONTEXT_MENU_GROUP_PAUSE_TRACK:
			// Only when the audio service is already playing this track of the current playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				Intent playbackIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(playbackIntent);
				return true;
			}
			break;

		case CONTEXT_MENU_GROUP_STOP_TRACK:
			// Only when the audio service is already playing this track of the current playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				Intent playbackIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(playbackIntent);
				return true;
			}
			break;

		// For the track now playing, playback seeks to 0 and any saved cache progress is cleared;
		// for any other track only the saved progress is cleared. The list is redrawn only when
		// one of these happened.
		case CONTEXT_MENU_GROUP_RESET_TRACK:
			if (audioService != null && playlist != null) {
				boolean handled = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(id), 0);
					}
					handled = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.urlAt(id), 0);
					handled = true;
				}
				if (handled) {
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.url);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", audioItem.url);
						startService(cacheIntent);
					}
					return true;
				}
			}
			break;

		// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
		// metadata fetch. The item is consumed even when the playlist is null.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioItem.trackType.isLive()) {
						pendingTrackInfoItem = audioItem;
					} else {
						pendingTrackInfoItem = audioItem;
					}
					showDialog(3);
				}
			}
			return true;

        default:
            return super.onContextItemSelected(item);
        }

		// Groups that break out of the switch still report the item as consumed.
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
                // The service is given this activity's playlist before the play action, so
                // pressing play always plays this list; without a playlist the index sent is 0.
                audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				// Give the service these extras (only when the service starts)
				Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
                playbackIntent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playbackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                // Start (or re-attach) the service
				startService(playbackIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playbackIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(playbackIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playbackIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(playbackIntent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service only while it plays this playlist; otherwise they
			// just move the local cursor and redraw the list without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent playbackIntent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(playbackIntent);
			} else if (playlist != null) {
				// Not playing. Just move the position of the playlist to the previous track.
				playlist.previous();

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent playbackIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(playbackIntent);
			} else if (playlist != null) {
				// Not playing. Just move the position of the playlist to the next track.
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Next mode is SHUFFLE
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				// Next mode is SEQUENTIAL
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with a
			// toast.
			final Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:		// Next mode is ONE_TRACK
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:		// Next mode is ALL_TRACKS
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:		// Next mode is OFF
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(id)) {
			final AudioItem item = playlist.getItem(id);
			if (item != null) {
                // A null item still gets the generic header and the sound and share entries, but
                // no track-info or download entries.
                menu.setHeaderTitle(item.title);

				// Add the "Track information" context menu item
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// Add the "Set as Ringtone" context menu item
			if (ringtoneMenuEnabled && isVoiceCapable()) {
				// The ringtone entry is offered only on devices with telephony.
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}

			// Add the "Set as Notification Sound" context menu item
			if (notificationMenuEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}

			// Add the "Set as Alarm Sound" context menu item
			if (alarmMenuEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				// Add the "Share" context menu item
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}

			// Add the download items for a remote file, and cancel while its download is queued or running
			if (item != null && item.isRemote() && !item.trackType.isLive()) {
				// Download, download-and-play and delete appear for remote, non-live items; cancel
				// appears only while the cache service reports the URL as queued.
				menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, id, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_GROUP_ADD_TO_CACHE, id, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_GROUP_DELETE_FROM_CACHE, id, 0, R.string.audio_context_menu_delete);
				if (audioCacheService != null && audioCacheService.isQueued(item.url)) {
					menu.add(CONTEXT_MENU_GROUP_CANCEL_CACHE, id, 0, R.string.audio_context_menu_cancel_download);
				}
			}
		}
	}

    private boolean isVoiceCapable() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the device is treated as voice capable; PHONE_TYPE_NONE, as on
        // a device without a phone radio, gives false.
        return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RC_PERMISSION_WRITE_SETTINGS: {
				// See if the permission was granted
				if (canWriteSettings()) {
					// If so, restart the previously-requested action
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Reset the pending action
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int iconTint;
			switch (mode) {
				// SEQUENTIAL resets the plain shuffle icon and uses the unselected tint.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconTint = unselectedTint;
					break;

				// SHUFFLE keeps the current drawable and only switches to the selected tint.
				case SHUFFLE:
					iconTint = selectedTint;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
					return;
			}
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
		return;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int iconTint;
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconTint = unselectedTint;
					break;

				// ONE_TRACK is the only mode with a distinct repeat-one icon; ALL_TRACKS reuses
				// the plain icon with the selected tint.
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconTint = selectedTint;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconTint = selectedTint;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
					return;
			}
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
		return;
	}

	/**
	 * Both indicators are redrawn from preferences rather than from the playlist.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button replaces play only when the service reports playing and is playing this
		// playlist; playing another list still shows play.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Attaches or updates the adapter, scrolls to the saved position, then consumes any pending
	 * autoplay request. It runs after every playlist change, so the playlist reaching the adapter
	 * is always the current field.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		final int layoutId = R.layout.audio_list_row_audio521097;
		// The first call creates the adapter; later calls swap the playlist into it so the list
		// keeps its scroll state.
		if (playlistView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
			playlistView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Position saved by savePlaylistState in the activity's own preferences, defaulting to
			// the top.
			int listPosition = prefs.getInt(Audio521097.PLAYLIST_POSITION_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

		// Without a service the pending autoplay fields are left for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay does not interrupt playback: it starts only when the service is
				// stopped, or paused while on a different playlist.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is dropped even when the service state blocked it, so it fires at
				// most once.
				autoPlayTrack = -1;
			} else {
				// Nothing pending, so refreshPending is left untouched.
				if (!refreshPending) {
					return;
				}
				final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Both time setters look the view up lazily and skip silently when the layout lacks it.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

	private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title survives into the saved
        // bundle.
        statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

	// Shows the refresh progress, or remembers to show it once the menu item exists
	private void updateRefreshMenu() {
		// Expanding the refresh item's action view shows the progress. If the menu has not been
		// created yet, the flag makes onCreateOptionsMenu do it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not show stale progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Returns before stopping the timer when the time view has not been looked up yet.
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		// The blink may have left the time INVISIBLE, so it is made visible again.
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Content of the track information dialog, kept in fields so onSaveInstanceState can store it
	 * and onPrepareDialog can refill a recreated dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * Item whose metadata is being fetched; non-null while the progress dialog's work is pending,
	 * and cleared by showTrackInfo or cancellation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoTask metadataTask;
	private static final String TRACK_INFO_INTENT_ITEM = "GettingTrackInfo";
	static final String TRACK_INFO_LAST_BAD_HTML_KEY = "LastBad7Html";
	static final String TRACK_INFO_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private static final String ACTION_BAR_PROGRESS_VISIBLE_KEY = "StartProgressWhenActionReady";
	private static final String ACTION_BAR_REFRESH_ADDED_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String PLAYBACK_CURRENT_STATUS_KEY = "StatusText";

	/**
	 * Called from the fetch listeners and the asset error path. Pending state is cleared at once,
	 * and the dialog switch is posted to the main thread, where the progress dialog is removed
	 * before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Clear the saved item and the metadata task
		pendingTrackInfoItem = null;
		metadataTask = null;

		// Show the information via the UI thread
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference, so only the shared empty
					// object skips the statistics.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						// Shoutcast metadata
						String newline = System.getProperty("line.separator");
						final String currentName = shoutcastInfo.getSongTitle();
						if (currentName.length() > 0) {
							// A current song title is appended after two line separators: item
							// "Radio" playing "Song" gives "Radio", a blank line, then "Song".
							trackInfoTitle = item.title + newline + newline + currentName;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status counts as online.
						final boolean isOnline = shoutcastInfo.status != 0;
						final int currentListeners = shoutcastInfo.currentListeners;
						final int uniqueListeners = shoutcastInfo.uniqueListeners;
						final int peakListeners = shoutcastInfo.peakListeners;
						final int maxListeners = shoutcastInfo.maxListeners;
						final int bitRate = shoutcastInfo.bitrate;
						// Five lines joined with the system line separator: status, current and
						// unique listeners, peak, limit and bitrate.
						trackInfoShoutcast =
								getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
										getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners, peakListeners) + newline +
										getString(R.string.metadata_max_listeners, maxListeners) + newline +
										getString(R.string.metadata_bitrate, bitRate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides those rows
					// for dialogs opened this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// fills the view only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.url);
				}
			});
		}
	}

    /**
     * Volatile so reads see the latest value across threads; restored from the bundle in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Determines whether the specified URL differs from the last bad one.
     * @param url The URL of interest.
     * @return True if the URL is new, else false.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

	/**
	 * Also requires a bound cache service, and is false for a null or empty path.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Asks the manager to load the saved file only when it is no older than maxAge milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.LOAD", null,
				this, Audio521097_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager builds the items from the four resource arrays sent as extras, using the
	 * template playlist placed in its static slot for key, modes and id. It saves the result
	 * afterwards and answers with PLAYLIST_EXPANDED or an ERROR broadcast, both of which hide the
	 * progress.
	 */
	private void expandPlaylist() {
		// Start the Service that will try to expand the smart playlist
		final Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio521097_PlaylistManager.class);

		// Pass the SmartPlaylist Builder object to the service.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_PATH;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The template must be set before startService so the manager finds it when the EXPAND
		// intent is handled.
		Audio521097_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521097_track_files);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521097_track_titles);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521097_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521097_track_types);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress is shown now, or deferred until the options menu exists.
		updateRefreshMenu();
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist cursor moves even when the service is missing or the adapter has no item at
	 * that position, in which case nothing else happens.
	 */
	private void playTrack(final int position) {
		// Save the index
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Make sure the service is running and is in the correct mode
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(position);
		}
		if (selectedItem == null || audioService == null) {
			return;
		}

		// The service takes this activity's playlist before the play intent, so the index refers
		// to this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setAutoStart(false);

		// Give the service these extras (only when the service starts)
		Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playbackIntent.putExtra(EXTRA_TRACK_INDEX, position);

		// Start (or re-attach) the service
		startService(playbackIntent);
		// Forces refreshPlaybackUi to reload the title from the service for the new track.
		trackTitleView = null;

		// Binds again when the connection was lost; onServiceConnected then refreshes the UI, so
		// the refresh here is needed only when already bound.
		if (!serviceBound) {
			bindRequested = true;
			bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
		return;
	}

	/**
	 * Compares with isSameAs, so an equivalent playlist object held by the service also counts as
	 * this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Enables the controls only when the service plays this playlist, and otherwise resets them to
	 * a disabled state showing the no_track title.
	 */
	private void refreshPlaybackUi() {
		// Get a reference to the playback controls
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Make sure the seek bar is usable
		if (seekBar == null) {
			// Without a seek bar in the layout nothing else is updated.
			return;
		}

		// Basic playback control visibility is based on whether the
		// service is bound and whether the current playlist is being
		// played by the service.
		boolean enablePlaybackControls = audioService != null && isPlayingCurrentPlaylist();
		if (enablePlaybackControls) {
			seekBar.setEnabled(true);

			// If something is actually playing, get the current state
			if (audioService.hasTrack()) {
				// Initialize the seekbar duration to the track's length
				seekBar.setMax(audioService.getDuration());

				//set up text view for song title display
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					// The title is reloaded only when the view was cleared, no title is known, or
					// the placeholder is showing, so an error message shown by the receiver is
					// kept otherwise.
					setTrackTitle(audioService.getNowPlayingText());
				}

				//get the current position and set the progress bar and timer text label accordingly
				final String TEXT_00_00 = "0:00";
				// A position of -1 means unknown and shows 0:00 with the bar at the start.
				int currentPosition = audioService.getPosition();
				String currentTime = TEXT_00_00;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormat.format(currentPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentTime);

				//update the total duration label
				int totalDuration = audioService.getDuration();
				String totalTime = TEXT_00_00;
				if (totalDuration != -1) {
					totalTime = TimeFormat.format(totalDuration);
				}
				setTotalTimeText(totalTime);

				//check if song is playing
				if (audioService.isPlaying()) {
					// While playing, progressUpdater starts its one-second refresh chain on the
					// seek bar's queue.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The audio service is not playing any track
				seekBar.setProgress(0);
			}

			//add listener for seek changes
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service still plays this playlist;
					// programmatic setProgress calls arrive with fromUser false.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								// Seek the service
								audioService.seekTo(progress);
							}

							// Update the progress bar UI
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Initially show the play or pause button
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Service is not available. Make sure the UI gets disabled properly.
			seekBar.setEnabled(false);
			// The disabled state also redraws the list so no row stays marked as playing.
			seekBar.setProgress(0);

			// Show play button
			updatePlayPauseButtons(false);

			// Initialize the current track progress and total track duration
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			// Invalidate the track title
			setTrackTitle(getString(R.string.no_track));

			// Make sure the blinking is off
			stopBlinking();

			// Unhighlight the currently-playing track
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Preferences win; the playlist, the service and finally OFF are used only when getPrefs
	 * returns null. valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Always re-read from prefs. Don't cache.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Without prefs, fall back to the playlist, the service or OFF.
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: preferences, then playlist, then service, then SEQUENTIAL, with
	 * the same valueOf behaviour for an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Always re-read from prefs. Don't cache.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Without prefs, fall back to the playlist, the service or SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
        // A named file used by the mode getters and setters. It is separate from
        // getPreferences(MODE_PRIVATE), which holds the list position and track state.
        return getSharedPreferences(
            "com.mivorio.dev546104.app960205.AudioActivity",
                Context.MODE_PRIVATE);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not live, and a ringtone is not being set on a device without telephony. Each
	 * failure shows a toast; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setAsSystemSound(final int index, final int ringtoneType) {
		final String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Check for live streams
		if (item.trackType.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
        // Check for ringtone launch on non-phone
		if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service to set the ringtone
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	// Makes the service playlist match the given one, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Adopts newPlaylist into the service. When the service already holds a different but same
		// playlist, the current index is carried over so playback continues on the same track.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// A service list identical to the activity's playlist needs no index search and
				// only takes the playback state.
				if (!serviceList.isIdenticalTo(playlist)) {
					// A service playing an unrelated playlist keeps it, and newPlaylist is not
					// handed over.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only when its item is the one actually
					// playing; otherwise the playing item is searched for in newPlaylist.
					if (currentIndex == -1 ||
							!AudioItem.areSame(
									serviceList.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Item lookup first, URL lookup second: a track at index 4 of the old
							// list that sits at index 6 after expansion resolves to 6.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Fall back to URI matching
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's cursor unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Runs both when the service had no playlist and after the index carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// Lets the ServiceBinder update the UI when playback begins
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service object comes from the ServiceBinder's reference; audioService may be
			// null afterwards, which the following checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// UI is refreshed before the playlists are reconciled, then the blinking time resumes
			// if this playlist is paused.
			refreshPlaybackUi();

			// Make sure the blinking is active if the audio is still paused
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Sync the service's playlist object with the activity's playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's object and the adapter shows it, so both share one cursor and
					// state.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A null or empty service playlist is replaced with this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoStart(false);
				}

				// Pending autoplay is consumed here when refreshPlaylistAdapter ran before the
				// service connected.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update the track order indicators
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Setup order matters: the cache file is switched and the old per-activity file merged
			// in before the first sync task reads the cache state.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Prime the cache service
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio521097_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio521097.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// playlistLoader is dropped with the connection.
			playlistLoader = null;
		}
	};

	private boolean cacheBound;
	/**
	 * Context menu group ids switched on in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_QUEUE_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
	/**
	 * Managed dialog id for the info dialog; the progress dialog uses the literal id 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * RC_SET_* values serve both as runtime permission request codes and as pendingRequestCode
	 * values; RC_PERMISSION_WRITE_SETTINGS is the activity result code of the settings screen.
	 */
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_NOTIFICATION = 2;
	private static final int RC_SET_ALARM = 3;
	private static final int RC_PERMISSION_WRITE_SETTINGS = 50;

    // Blinks the current time display
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            // Each tick toggles the current-time view; paused playback starts the timer and
            // stopBlinking ends it with the view visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
		}
	});

    // Runnable for updating the time display during playback
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service reports playing. The chain ends once
			// playback stops, the service reference is null, or onStop clears seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					final String TEXT_00_00 = "0:00";

					//get the current position and set the progress bar and timer text label accordingly
					String currentTime = TEXT_00_00;
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(currentPosition);
					}
					setCurrentTimeText(currentTime);

					// Repeat this runnable while the track is playing
					if (audioService.isPlaying()) {
						// The next run is queued on the seek bar, so it is scheduled only while
						// the bar exists.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist reaches the manager through its static slot rather than the intent, so
	 * setCurrentPlaylist must come before startService. The PLAYLIST_SAVED answer needs no
	 * handling.
	 */
	private void savePlaylistToService() {
		// Pass the playlist data to the playlist manager and save it
		Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.action.SAVE", null,
				this, Audio521097_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio521097_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static final String PLAYLIST_POSITION_KEY = "listIndex";

	/**
	 * Writes to the activity's own preferences, not the named mode file: the first fully visible
	 * row, or 0 when none is, plus the playback state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_POSITION_KEY, firstVisiblePosition);
					if (playlist != null) {
						// Playback state and index are written only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Receives events from the ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app960205.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// PlaylistManagerReceiver
	// Receives events from Playlist Manager service.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's playlist with the stored modes
			// re-applied. LOADED also saves it back, while EXPANDED relies on the manager saving
			// after expansion.
			if ("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old one to decide whether the service should switch to the new one.
				boolean isCurrentSmartPlaylist = audioService != null &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));

				// Re-apply selected playlist modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// The stored modes override whatever modes the loaded file carried.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio521097_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize playlist data with the host service
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateIndicators();
					// Handing the loaded playlist back for saving refreshes the saved file with
					// the re-applied modes.
					savePlaylistToService();
					if (isCurrentSmartPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();
					// Make sure the blinking is active if the audio is still paused
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Initiate playlist expansion
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for LOADED, taken before the field changes.
                boolean isCurrentSmartPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Re-apply selected playlist modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio521097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize playlist data with the host service
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();
                    // Without a current match the service keeps its playlist, unless
                    // syncServicePlaylist already handed this one over.
                    if (isCurrentSmartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

				// Always hide the refresh progress
				hideRefreshProgress();
			} else if ("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev546104.app960205.Audio521097.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING needs a UI
				// reaction, hiding the refresh progress.
				final String status = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is playing some other playlist, so the controls
	 * only follow this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only track the current playlist that is being played in the host Service
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// Handle state change messages from Service
			if ("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra is a PlaybackState name, turned back into the enum here.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and resets the time, so the
					// controls react before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Pausing keeps the position and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// The seek bar may have been cleared in onStop, so it is looked up again. The
					// title is blanked unless the placeholder is already showing.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;

					default:
						break;
				}
				// Every state change redraws the list so the row highlight follows playback.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Handle playback position messages from Service
			else if ("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the bar and time label only while the seek bar is
					// known.
					int position = intent.getIntExtra("com.mivorio.dev546104.app960205.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// Update the progress bar UI
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			// Now-playing text has changed. Update the title card.
			else if ("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.NOW_PLAYING_TEXT");
                // No track text when empty
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Empty text shows the no_track placeholder. Text arriving while stopped
                    // blanks the title instead, when a real title is showing.
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Suppress old text if stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED".equals(action)) {
			}
			// Handle playback error messages from Service
			else if ("com.mivorio.dev546104.app960205.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				final String message = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE");
				if (message != null) {
					// Report the error instead of track information.
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The loaded map replaced the one the last pass saw
			cacheSyncTask = new CacheSyncTask();
			// Each LOADED broadcast reconciles the list again with a new task.
			cacheSyncTask.activity = Audio521097.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and both services through its
	 * activity field. It makes cached entries agree with the files on disk and with what the
	 * service is playing, then redraws the list on the main thread if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio521097 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean itemsChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage availability and the auto-download setting are read once per pass.
				final boolean cacheEnabled = CacheSettings.isStorageAvailable();
				final boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// Only when the service plays this playlist can a row be its current item.
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.url;
                        final boolean isServiceItem = item.matches(serviceItem);
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// An entry marked downloaded whose file is gone, or whose storage is
							// unavailable, loses the mark.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path))) {
									activity.audioCacheService.setDownloaded(uri, false);
									itemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Entries in the DOWNLOADED state without the mark get it when the
								// file exists and fall back to NONE otherwise.
								if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
							// Uses the state read before the changes above.
							CacheItem.CacheState newState = cacheItem.state;
							// With auto-download on, queued remote non-live entries start
							// downloading.
							if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
								// Only add to cache if it not a stream
								if (item.isRemote() && !item.trackType.isLive()) {
									activity.audioCacheService.startDownload(item.url);
								}
							} else if ((newState == CacheItem.CacheState.PLAYING ||
										newState == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isServiceItem)) {
								// This item no longer matches the playing service
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								// Playing or streaming marks left on rows the service no longer
								// plays become STOPPED.
								itemsChanged = true;
							}
						}

						// Update the state of the selected item
						if (isCurrentPlaylist && isServiceItem) {
							// The service's current row is marked STREAMING, PLAYING or PAUSED
							// from the service state.
							CacheItem.CacheState playbackState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playbackState = CacheItem.CacheState.STREAMING;
								} else {
									playbackState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								playbackState = CacheItem.CacheState.PAUSED;
							} else {
								// Neither playing nor paused, so the row's status is left as it
								// is.
								continue;
							}
							activity.audioCacheService.setStatus(uri, playbackState);
							itemsChanged = true;
						}
					}
				} else {
					// Check the audio playlist items against the cache items
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
						final String uri = item.url;
						// Without the audio service only the file checks run, and entries in other
						// states are skipped.
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							itemsChanged = true;
						}
					}
				}
			}

			// True when any status or downloaded mark was changed; onPostExecute then redraws the
			// list.
			return itemsChanged;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Skipped after cancellation or when the list view is missing.
			if (!isCancelled() && result && activity.playlistView != null) {
				// Update the list
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
