/*
 * Playback screen for one fixed playlist. The list comes from Audio521065_PlaylistManager, which
 * loads or expands it, or straight from resource arrays, and is shown through a PlaylistAdapter.
 * The top controls mirror AudioService and act on it whenever it holds the same playlist.
 * AudioCacheService and CacheSyncTask keep each row's download and play state in step with the
 * files on disk and the player. Per-track context actions cover sharing, downloading, setting a
 * ringtone, notification or alarm sound after permission checks, and a track-info lookup shown
 * first as progress dialog 3 and then as info dialog 2. The order of calls is: onCreate requests
 * the playlist, onStart binds and registers, and onServiceConnected decides which playlist
 * instance the screen and the service share.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Screen for one fixed playlist. It binds to AudioService for playback and listens for local
 * broadcasts from that service, the playlist manager and the ringtone service. It mirrors playback
 * state into the controls and the list. Receivers are registered in onStart and unregistered in
 * onStop, so broadcasts reach the screen only while it is started.
 */
public class Audio521065 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
    * refreshPlaylistView scrolls back to that row.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Saved across recreation and cleared by the info dialog's OK or cancel. While it is true,
    * onCreate loads the playlist with a max age of 0, and onPrepareDialog fills dialog 2.
    */
   boolean showingTrackInfo;
   /**
    * Stays -1 until onCreate sets it from ActivityTitles.getDefaultIndex. It only picks the
    * activity title used as the fallback share text.
    */
   int titleResId = -1;
   /**
    * Carries every in-app broadcast this screen sends or receives. All four receivers are
    * registered and unregistered through it.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
    * view, and onPrepareDialog restores it in a post.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in dialog 2. They are written before showDialog(2) and saved with the instance
    * state. A null or empty value hides that section along with its heading and divider.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Managed dialog ids. 2 shows the collected track info, and 3 is the spinner shown while a
    * lookup runs. The helper classes close 3 and open 2 by these numbers.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;
   /**
    * isNewHtml compares a live url with this value, and a match makes onPrepareDialog show empty
    * info instead of fetching. It is saved and restored under the LastBad7Html key.
    */
   volatile String lastBadHtml;
   /**
    * Saved as StartProgressWhenActionReady, so an expansion still running across a rotation
    * animates again once the new menu exists.
    */
   private boolean progressWhenReady;

   /**
    * Null whenever the options menu is not built yet or needRefresh is false. Starting or stopping
    * the animation then only changes progressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from the
    * playlist's expandability, and it is saved across recreation.
    */
   private boolean needRefresh;
   /**
    * When false, onStop does not save the playlist and onRestart does not reload or expand it,
    * because the list comes straight from the resource arrays.
    */
   private boolean playlistExpandable;

   private static boolean logEnabled = true;
   /**
    * Shared by all instances. isParentReachable asks it with the "material" key.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private boolean retainedInstance;
   /**
    * Set in onCreate and never cleared. Several handlers call getAdapter on it without a null
    * check, so it must exist before any broadcast or click arrives.
    */
   protected RecyclerView recyclerView;
   /**
    * When set, track 0 is played once a playlist and the service both exist. onServiceConnected
    * and refreshPlaylistView consume it.
    */
   private boolean pendingAutoRefresh;

   /**
    * Last text given to setTitleText. It is kept even while the title view is missing, so the
    * no-track comparisons and the saved state see what the title should show.
    */
   private String statusText;
   /**
    * serviceBound is set when the connection arrives, and serviceBinding marks a bind request in
    * flight. onStop unbinds when either is set and then clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private PlayerType playerType = PlayerType.STREAM;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Track index from the AutoPlayTrack launch extra, or -1 for none. It is consumed at most once,
    * by onServiceConnected or by refreshPlaylistView.
    */
   private int autoPlayTrack = -1;
   /**
    * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
    * outlive an unbind. Every use checks it for null.
    */
   private AudioService audioService;
   /**
    * The playlist on screen. It is replaced by the manager's loaded or expanded playlist, or by
    * the service's own instance when both are the same playlist, so screen and service can share
    * one object.
    */
   private Playlist playlist;
   private AudioCacheInterface cacheObserver;

   /**
    * Each switch controls both adding its context or share entry and acting on it when selected.
    * All start enabled.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Reacts to playback broadcasts from AudioService. Every broadcast is dropped unless the
    * service holds this screen's playlist, so playback started from another screen never changes
    * these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         String action = broadcastIntent.getAction();
         if (!isPlayingThisPlaylist())
            return;
         // Each playback state sets the buttons, the seek bar, the time text and the blink. The
         // list is then redrawn.
         if ("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED".equals(action)) {
            String state = broadcastIntent.getStringExtra("com.mivorio.dev546104.app960205.extra.STATE");
            broadcastIntent.getIntExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
            // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
            // name, so every STATE_CHANGED broadcast must carry a valid state name.
            AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
            switch (playState) {
            case Stopped:
               // onStop clears the seek bar reference, so it is looked up again here before being
               // reset to zero.
               if (seekBar == null)
                  seekBar = ((SeekBar)findViewById(R.id.seekbar));
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               // Passing false always shows the play button and hides pause.
               updatePlayPauseVisibility(false);
               // Makes the time view visible again in case a pause left it hidden by the blink.
               resetTitleBlink();
               // Once stopped, the title is blanked, unless it shows the no-track text, which
               // stays visible.
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTitleText("");
               }
               break;
            case Paused:
               updatePlayPauseVisibility(false);
               // While paused, the blinker toggles the current-time view. Every other state calls
               // resetTitleBlink, which stops it and leaves the view visible.
               if (blinker != null)
                  blinker.start();
               break;
            // A new track is loading. The title comes from the service, pause shows if this
            // playlist is playing, and progress starts from zero.
            case Preparing:
               if (audioService != null)
                  setTitleText(audioService.getNowPlayingText());
               updatePlayPauseVisibility(true);
               resetTitleBlink();
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;
            case Playing:
               // Sets the bar's max, position and total time, and schedules progressUpdater while
               // the service plays.
               refreshPlaybackUi();
               updatePlayPauseVisibility(true);
               resetTitleBlink();
               break;
            default:
               break;
            }
            // The list is redrawn after every state change so each row's play state follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         if ("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position uses the same unit as the seek bar's max, which refreshPlaybackUi
               // sets from getDuration. A missing extra reads as 0.
               int position = broadcastIntent.getIntExtra("com.mivorio.dev546104.app960205.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
            return;
         }
         if ("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = broadcastIntent.getStringExtra("com.mivorio.dev546104.app960205.extra.NOW_PLAYING_TEXT");
            // A non-empty text is blanked while the service is stopped, unless the title currently
            // shows the no-track text. An empty or missing text is replaced by the no-track text.
            if (text != null && text.length() != 0) {
               if (audioService != null
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            } else {
               text = getString(R.string.no_track);
            }
            setTitleText(text);
            return;
         }
         // TRACK_CHANGED is part of the filter registered in onStart but is consumed here without
         // any action.
         if ("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED".equals(action)) {
            return;
         }

         // A service error replaces the title with its message. A missing message leaves the title
         // as it is.
         if ("com.mivorio.dev546104.app960205.broadcast.ERROR".equals(action)) {
            String errorMessage = broadcastIntent
                  .getStringExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTitleText(errorMessage);
            }
         }
      }
   }

   /**
    * Polls the service once a second and copies the position into the seek bar and time text. It
    * reschedules itself only while isPlaying, so it stops on its own after a pause or stop. It
    * also stops once onStop has cleared seekBar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means the service has none, and the time text then shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // The next tick runs 1000 ms later, posted on the seek bar view.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Each cache LOADED broadcast starts a fresh CacheSyncTask. The field keeps only the latest
    * task, and onStop cancels that one.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         cacheTask = new CacheSyncTask();
         cacheTask.owner = Audio521065.this;
         cacheTask.execute();
      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist, hand
    * it to the service and redraw the list. NOT_LOADED falls back to expansion, and errors only
    * matter for the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         String action = broadcastIntent.getAction();
         if ("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // autoPlay must be computed before playlist is replaced, because it compares the
            // service's playlist with the old one. It is true only when the service has no
            // playlist or already holds this one, so a playlist started from elsewhere is never
            // taken over.
            boolean autoPlay = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
            // Repeat and shuffle are read from preferences and forced onto the loaded playlist, so
            // the user's last choice overrides whatever the stored playlist carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio521065_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // A loaded playlist is written back at once. After an expand the manager was
               // already told to save (SAVE_AFTER_EXPANDING in expandPlaylist), so
               // PLAYLIST_EXPANDED does not save here.
               savePlaylist();
               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }
               // Re-reads the service state now that playlist may be a new instance, so
               // isPlayingThisPlaylist compares against it.
               refreshPlaybackUi();
               // When the service is paused on this playlist, the time blink starts again.
               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null)
                     blinker.start();
               }
            }
            return;
         }

         // When nothing could be loaded, the playlist is rebuilt by expansion, which also starts
         // the refresh animation.
         if ("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         // Same handling as PLAYLIST_LOADED, except that nothing is saved and the refresh
         // animation started by expandPlaylist is stopped even when no playlist came back.
         if ("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean autoPlay = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio521065_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }
            }
            stopRefreshAnimation();
            return;
         }

         // A finished save needs no change on screen.
         if ("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
         } else if ("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.ERROR".equals(action)) {
            String extra = broadcastIntent
                  .getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS");
            if (extra != null) {
               // valueOf throws if the STATUS extra is not a PlaylistStatus constant name. Only an
               // expand error stops the refresh animation. Load and save errors leave the screen
               // unchanged.
               PlaylistStatus status = PlaylistStatus.valueOf(extra);
               switch (status) {
               case ERROR_LOADING:
               case ERROR_SAVING:
                  break;
               case ERROR_EXPANDING:
                  stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         String action = broadcastIntent.getAction();
         if (!"com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev546104.app960205.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Background pass that reconciles the cache service's per-url records with the files on disk
    * and with the player's current track. It returns true when any record changed, and
    * onPostExecute then redraws the list. isCancelled is checked for every item, so cancel(true)
    * in onStop ends the loop early.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
      /**
       * Must be set before execute. doInBackground reads the playlist and both services through it
       * from the worker thread.
       */
      Audio521065 owner;

      @Override
      protected Boolean doInBackground(Object... params) {
         Playlist currentPlaylist = owner.playlist;
         boolean updated = false;
         // Nothing is reconciled without a playlist or a bound cache service, and the result is
         // then false.
         if (currentPlaylist != null && owner.audioCacheService != null) {
            // Both settings are read once per pass, so a change during the pass takes effect on
            // the next one.
            boolean downloadEnabled = CacheSettings.isStorageAvailable();
            boolean autoQueue = CacheSettings.isAutoDownload();

            // runs in the background because checking cached files touches the file system
            if (owner.audioService != null) {
               // When the player holds another playlist, currentItem is the empty AudioItem, so no
               // track in this playlist counts as current.
               boolean playlistsMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               AudioItem currentItem = playlistsMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
               // The count is read once, and the loop also ends as soon as the task is cancelled.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem == null)
                     continue;
                  String uri = audioItem.url;
                  boolean isCurrent = audioItem.matches(currentItem);
                  // Urls the cache service does not track skip this block. The current-track
                  // update below still applies to them.
                  if (owner.audioCacheService.isTracked(uri)) {
                     CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                     // A record flagged downloaded is reset to not downloaded when downloads are
                     // disabled or its file is missing.
                     if (cacheItem.downloaded) {
                        // was downloaded
                        if (!(downloadEnabled && owner.cachedFileExists(cacheItem.path))) {
                           // no storage or item not present
                           owner.audioCacheService.setDownloaded(uri, false);
                           updated = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (downloadEnabled && owner.cachedFileExists(cacheItem.path)) {
                           owner.audioCacheService.setDownloaded(uri, true);
                        } else {
                           owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        updated = true;
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     // Queued items start downloading only with auto-queue on, and only for remote
                     // tracks that are not live streams. Starting a download does not count as a
                     // change here.
                     if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                        // queue for download
                        if (audioItem.isRemote() && !audioItem.trackType.isLive()) {
                           owner.audioCacheService.startDownload(audioItem.url);
                        }
                     } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                           && (!playlistsMatch || !isCurrent)) {
                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        updated = true;
                     }
                  }
                  // The current track's record follows the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused, and unchanged in any other state.
                  if (playlistsMatch && isCurrent) {
                     if (owner.audioService.isPlaying()) {
                        if (owner.audioService.isStreaming()) {
                           owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else {
                           owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        updated = true;
                     } else if (owner.audioService.isPaused()) {
                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        updated = true;
                     }
                  }
               }
            } else {
               // Without a bound player only the downloaded flag and the file checks run. No
               // playback state is touched.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item == null)
                     continue;
                  String uri = item.url;
                  if (owner.audioCacheService.isTracked(uri)) {
                     CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                     if (cacheItem.downloaded) {
                        if (downloadEnabled && owner.cachedFileExists(cacheItem.path))
                           continue;
                        // no storage or item not present
                        owner.audioCacheService.setDownloaded(uri, false);
                     } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (downloadEnabled && owner.cachedFileExists(cacheItem.path)) {
                           owner.audioCacheService.setDownloaded(uri, true);
                        } else {
                           owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     // Reached only after a change, because each no-change case continues above.
                     updated = true;
                  }
               }
            }
         }
         return updated;
      }

      @Override
      protected void onPostExecute(Boolean updated) {
         // A cancelled task must not touch the views.
         if (!isCancelled()) {
            if (updated && owner.recyclerView != null) {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /**
    * Binds the screen to AudioService. On connect it refreshes the controls, decides which
    * playlist instance the screen and the service share, and runs any pending auto-play.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // audioService can still be null after this line, so every later step checks it.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         // Needs the service reference set just above. It resets the controls when the service
         // plays another playlist.
         refreshPlaybackUi();
         if (audioService != null && isPlayingThisPlaylist()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null)
               blinker.start();
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service receives this playlist without autoplay. A service that already
            // holds the same playlist keeps its own instance, and this screen and the adapter
            // switch to that instance, so the index and playback state are shared. A service
            // holding a different playlist is left alone.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 0;
               audioService.setAutoStart(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playerType = 0;
               audioService.setAutoStart(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }
            // A track requested by the launching intent (the AutoPlayTrack extra) wins over
            // pendingAutoRefresh. Both are consumed here, so a later rebind does not play the
            // track again.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoRefresh = false;
            } else if (pendingAutoRefresh) {
               playTrackAt(0);
               pendingAutoRefresh = false;
            }
         }
         // The icons follow the stored preferences even when no playlist exists yet.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared. audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
    * always true.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   private boolean isPhoneCapable() {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A null TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE hides and blocks the
      // ringtone option.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Builds an empty playlist shell with the fixed key and the current modes, stores it as the
    * manager's current playlist before the service starts, then asks the manager to expand it from
    * the resource arrays. The result arrives as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio521065_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // The same key and playlistId are used for the playlist built in onCreate. Keep the two in
      // step.
      builder.key = "Audio521065/playlist_960205_546104_521065";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = this.getClass().getName();
      Audio521065_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio521065_track_files);
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio521065_track_titles);
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio521065_track_descriptions);
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio521065_track_types);
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME",
            "Audio521065_playlist.json");
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(intent);
      // The animation is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
      startRefreshAnimation();
   }

   /**
    * Hands a freshly loaded playlist to the service while keeping the service's current track
    * selected. If the service holds a playlist that is not the same as this one, it returns
    * without changing the service. A null service playlist skips the index matching, and the new
    * playlist is simply handed over.
    */
   private void syncServicePlaylist(Playlist playlist) {
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepareComparison();
            // The check compares against the playlist currently on screen (this.playlist), not the
            // argument. When the service already holds exactly that one, index matching is skipped
            // and only the playback state is copied.
            if (!servicePlaylist.isIdenticalTo(this.playlist)) {
               if (!servicePlaylist.isSameAs(playlist))
                  return;
               // The service's own index is kept when it still points at the service's current
               // item. Otherwise the current item is looked up in the new playlist, first by
               // identity and then by url. If nothing is found, i stays -1 and the new playlist's
               // index is not changed.
               int i = servicePlaylist.getCurrentIndex();
               if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     i = playlist.indexOf(item);
                     if (i == -1)
                        i = playlist.indexOfUrl(item.url);
                  } else {
                     i = -1;
                  }
               }
               // Example: the service's index 3 no longer matches its current item, and the new
               // playlist holds that item's url at index 5. i becomes 5, and the new playlist
               // moves to track 5. isValidIndex rejects -1 and out-of-range values.
               if (playlist.isValidIndex(i))
                  playlist.setCurrentIndex(i);
            }
            // The new playlist takes over the service's playback state so the rows show the right
            // state.
            playlist.playbackState = audioService.getPlaybackState();
         }
         // Reached when the service had no playlist or held the same one. Either way it now holds
         // the new instance.
         audioService.setPlaylist(playlist);
         audioService.playerType = 0;
      }
   }

   /**
    * Creates the adapter on the first call and swaps the playlist into it afterwards. Then
    * restores the scroll position saved by savePlaybackState (0 if none).
    */
   private void refreshPlaylistView() {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null) {
         // The adapter gets this screen as its click and context-menu listener, and the row layout
         // for this playlist.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio521065));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         // listIndex is written by savePlaybackState on every pause. It defaults to the top row.
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
      // A pending auto-play starts only when the service reports isStopped, or when it is paused on
      // a different playlist. autoPlayTrack is consumed even when nothing starts, so it fires at
      // most once. pendingAutoRefresh is cleared only when a playlist and a service are both
      // present.
      if (playlist != null && audioService != null) {
         // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays and
         // autoPlayTrack becomes -1. If the service is paused on this same playlist, nothing
         // plays, but the index is still dropped.
         if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         } else if (pendingAutoRefresh) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
               playTrackAt(0);
         } else {
            return;
         }
         pendingAutoRefresh = false;
      }
   }

   /**
    * Repeat and shuffle modes live in this named file, apart from the activity's own preferences
    * that hold listIndex.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.mivorio.dev546104.app960205.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The REPEAT_MODE preference wins, defaulting to OFF. valueOf throws if an unknown name was
    * stored. The playlist, service and OFF fallbacks apply only when preferences are unavailable.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         result = Playlist.RepeatMode.valueOf(value);
      }
      if (result == null) {
         if (playlist != null)
            result = playlist.repeatMode;
         else if (audioService != null)
            result = audioService.getRepeatMode();
         else
            result = Playlist.RepeatMode.OFF;
      }
      return result;
   }

   /**
    * The PLAYLIST_MODE preference holds the shuffle mode, defaulting to SEQUENTIAL. It is written
    * by setShuffleMode. valueOf throws if an unknown name was stored.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         String value = prefs
               .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         result = Playlist.ShuffleMode.valueOf(value);
      }
      if (result == null) {
         if (playlist != null)
            result = playlist.shuffleMode;
         else if (audioService != null)
            result = audioService.getShuffleMode();
         else
            result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return result;
   }

   /**
    * Stores the first fully visible row in the activity's preferences, using 0 when no row is
    * fully visible (-1). refreshPlaylistView restores it. The playlist's state and index are
    * stored only when a playlist exists. commit writes synchronously, so the values are on disk
    * before onPause returns.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Binds AudioCacheService. On connect a CacheSyncTask starts at once, so the rows reflect the
    * cache records without waiting for a LOADED broadcast.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The shared file audio_cache.dat is made current before this screen's own file is merged
         // into it and deleted. Keep this order.
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         audioCacheService.switchCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio521065_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.owner = Audio521065.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheObserver = null;
      }
   };
   /**
    * cacheBound keeps the bind in onStart and the unbind in onStop paired. audioCacheService keeps
    * its reference after an unbind.
    */
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheTask;
   private boolean cacheBound;

   /**
    * Uses isSameAs, not instance equality. Nearly every control and receiver decision depends on
    * this answer.
    */
   private boolean isPlayingThisPlaylist() {
      boolean result = audioService != null && playlist != null;
      return result && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Null or empty names are never looked up, and the answer is false while the cache service is
    * not bound.
    */
   private boolean cachedFileExists(String filename) {
      return audioCacheService != null && filename != null && filename.length() > 0
            && new File(filename).exists();
   }

   /**
    * Each tick flips the current-time view's visibility. titleBlinkVisible holds the value to
    * apply on the next tick.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   /**
    * Body of dialog 2, set in onCreateDialog. It is null until that dialog has been created once,
    * and onPrepareDialog and onSaveInstanceState check for that.
    */
   private View infoView;

   /**
    * Remembers the sound type and track so onActivityResult can finish the action once the
    * write-settings page returns. A negative answer, any other button, or cancelling clears both
    * values to -1, so a later result does nothing.
    */
   private void requestWriteSettingsPermission(int soundType, int track) {
      pendingPermissionCode = soundType;
      pendingPermissionTrack = track;
      showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE: {
                     pendingPermissionCode = -1;
                     pendingPermissionTrack = -1;
                     break;
                  }
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI opens this app's own write-settings page. It must match the
                     // application id.
                     intent.setData(Uri.parse("package:com.mivorio.dev546104.app960205"));
                     // The result comes back through onActivityResult with REQUEST_WRITE_SETTINGS,
                     // which still needs the pending values kept here.
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  }
                  default: {
                     pendingPermissionCode = -1;
                     pendingPermissionTrack = -1;
                     break;
                  }
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionCode = -1;
                  pendingPermissionTrack = -1;
               }
            });
   }

   // permissions
   private static final int REQUEST_SOUND_SYSTEM = 1;
   /**
    * Codes 1 to 3 serve both as the pending sound type and as runtime permission request codes.
    * REQUEST_WRITE_SETTINGS (50) is kept apart from them for onActivityResult. A value of -1 in
    * the pending fields means nothing is pending.
    */
   private static final int REQUEST_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_ALARM_SOUND = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;
   /**
    * pendingPermissionCode holds 1, 2 or 3 and pendingPermissionTrack a playlist index.
    * onActivityResult retries only when both are set.
    */
   private int pendingPermissionCode = -1;
   private int pendingPermissionTrack = -1;

   /**
    * One Toast is reused, so quick repeated taps replace the text instead of queuing more toasts.
    * Null or empty text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Created on the first showToast call and reused afterwards.
    */
   private Toast toast = null;

   /**
    * A color of -1 means the accent is taken from the toolbar theme attribute. If no theme
    * resolves, the previous accent stays. Tint starts as the accent and is replaced by the theme's
    * tint when a theme resolves. The transport buttons and texts use the accent. The shuffle and
    * repeat indicators start with the tint, which updateShuffleIcon and updateRepeatIcon use as
    * their off color.
    */
   private void applyToolbarTheme(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            this.accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeResId));
         }
      } else {
         this.accentColor = color;
      }
      // The tint starts as the accent, so the indicators still get a color when no theme resolves.
      this.tintColor = this.accentColor;
      int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.tintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeResId),
               this.accentColor);
      }

      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
         pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(this.accentColor);
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null)
         currentTime.setTextColor(this.accentColor);
      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null)
         prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null)
         next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
         shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
         repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(this.accentColor);
   }

   /**
    * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
    */
   private int toolbarColor;
   /**
    * These are the defaults until applyToolbarTheme runs: white with alpha 0xdf, which is 223 of
    * 255.
    */
   private int accentColor = 0xdfffffff;
   private int tintColor = 0xdfffffff;

   /**
    * Views cached by the setters. onStop clears titleView and seekBar, and they are found again on
    * demand.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private SeekBar seekBar;
   /**
    * Starts false, so the first blink tick hides the time view and flips the flag to true, and the
    * next tick shows it again.
    */
   private boolean titleBlinkVisible = false;

   /**
    * Created with the activity on the main thread, so runnables posted to it run on the UI thread
    * after the current step finishes.
    */
   private final Handler handler = new Handler();

   private int displayRotation = -1;

   /**
    * Yields "audio_event".
    */
   private static String analyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name. Any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int resId;
      switch (type) {
      case RingtoneManager.TYPE_ALARM:
         resId = R.string.alarm_sound;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         resId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_RINGTONE:
         resId = R.string.ringtone;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   /**
    * The view is looked up lazily because onStop drops it. The text is stored even when no view is
    * found.
    */
   private void setTitleText(String text) {
      statusText = text;
      if (titleView == null)
         titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(text);
   }

   /**
    * A missing view makes the call do nothing. Once found, the view stays cached.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Same lookup-once pattern as the current-time setter.
    */
   private void setTotalTimeText(String text) {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Example: title "Song", album "Best", no artist, year "2001" gives "Song (Best, 2001)",
    * followed by a space and the url if the item has one. Without a title only the url is used. A
    * null item gives an empty value. The value is always passed through the listening_to format.
    */
   private String buildNowPlayingText(AudioItem item) {
      String value = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            value = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean addAlbum = album != null && album.length() > 0;
            boolean addArtist = artist != null && artist.length() > 0;
            boolean addYear = year != null && year.length() > 0;
            if (addAlbum || addArtist || addYear) {
               value += " (";
               if (addAlbum) {
                  value += album;
                  if (addArtist) {
                     value += ", " + artist;
                  }
                  if (addYear)
                     value += ", " + year;
               } else if (addArtist) {
                  value += artist;
                  if (addYear)
                     value += ", " + year;
               } else if (addYear)
                  value += year;
               value += ")";
            }
            if (item.hasUrl()) {
               if (value.length() > 0)
                  value += " ";
               value += item.url;
            }
         } else {
            String url = item.url;
            if (url != null && url.length() > 0)
               value = item.url;
         }
      }
      value = getString(R.string.listening_to, value);
      return value;
   }

   /**
    * While the options menu does not exist yet, the request is remembered in progressWhenReady,
    * and onCreateOptionsMenu starts the animation once the refresh item exists.
    */
   private void startRefreshAnimation() {
      // The flag is overwritten on every call, so a start made once the menu exists also clears an
      // earlier pending request.
      progressWhenReady = refreshMenuItem == null;
      if (refreshMenuItem != null)
         MenuItemCompat.expandActionView(refreshMenuItem);
   }

   /**
    * Also drops a pending start, so a menu created later does not begin animating.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * Sets the index, then hands the playlist to the service and starts playback at position.
    * Nothing starts when the adapter has no item at position or the service is not bound. Clearing
    * titleView makes refreshPlaybackUi take the title from the service again. When not yet bound,
    * it binds, and onServiceConnected refreshes the controls.
    */
   private void playTrackAt(int position) {
      // The index is set even when nothing ends up playing.
      if (playlist != null)
         playlist.setCurrentIndex(position);
      // The item comes from the adapter, not the playlist, so a missing adapter means nothing
      // plays.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter == null ? null : (AudioItem)adapter.getItem(position);
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 0;
         audioService.setAutoStart(false);
         // Sent through startService, so the service is started and not only bound.
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
         // TRACK_INDEX tells the service which track of the playlist handed over above to play.
         intent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", position);
         startService(intent);
         titleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * The item id carries the track position (onCreateItemContextMenu passes the position as the id) and
    * the group id selects the action. An id of -1 goes to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int selected = item.getItemId();
      if (selected != -1) { // custom handling only
         int groupId = item.getGroupId();
         Intent intent;
         AudioItem track;
         // The item must be stored in pendingItem before showDialog, because onPrepareDialog reads
         // it to start the fetch.
         if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
               track = playlist.getItem(selected);
               if (track != null) {
                  track.trackType.isLive();
                  pendingItem = track;
                  showDialog(DIALOG_PROGRESS);
               }
            }
            // The selection is consumed even when no track could be read.
            return true;
         }
         switch (groupId) {
         case SET_RINGTONE:
            if (ringtoneMenuEnabled) {
               // Write-settings access (API 23+) is checked first. Storage permission is then
               // checked in setSoundOrRequestPermission.
               if (canWriteSettings())
                  setSoundOrRequestPermission(REQUEST_SOUND_SYSTEM, selected);
               else
                  requestWriteSettingsPermission(REQUEST_SOUND_SYSTEM, selected);
            }
            return true;
         case SET_NOTIFICATION:
            if (notificationMenuEnabled) {
               if (canWriteSettings())
                  setSoundOrRequestPermission(REQUEST_NOTIFICATION_SOUND, selected);
               else
                  requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, selected);
            }
            return true;
         case SET_ALARM:
            if (alarmMenuEnabled) {
               if (canWriteSettings())
                  setSoundOrRequestPermission(REQUEST_ALARM_SOUND, selected);
               else
                  requestWriteSettingsPermission(REQUEST_ALARM_SOUND, selected);
            }
            return true;
         case SHARE_CONTEXT_MENU:
            if (shareMenuEnabled) {
               if (playlist != null) {
                  track = playlist.getItem(selected);
                  if (track != null) {
                     // Share text for a single row, built the same way as the current-track share.
                     String textToShare = buildNowPlayingText(track);
                     if (textToShare.length() == 0) {
                        textToShare = getString(R.string.listening_to,
                              ActivityTitles.getTitle(this, titleResId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                     startActivity(intent);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            return true;
         // Remote, non-live tracks are downloaded and then played. The play intent is wrapped in a
         // PendingIntent so the cache service can fire it when the download completes.
         case MENU_TRACK_PLAY:
            if (playlist != null) {
               track = playlist.getItem(selected);
               if (track != null && track.isRemote() && !track.trackType.isLive()) {
                  // Each PendingIntent gets a fresh request code. Android treats PendingIntents
                  // with equal intents (extras not compared) and equal request codes as the same
                  // one and keeps the earlier extras, so a reused code could play the wrong track.
                  int requestCode = IdGenerator.next();
                  String title = track.title;
                  Intent playIntent = new Intent("com.mivorio.dev546104.app960205.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", selected);
                  playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                     playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_ID",
                           playlist.id);
                  playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio521065_PlaylistManager.getActionPrefix());
                  // An empty title is left out of the extras.
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TITLE", title);
                  }
                  // pending intent that reloads the playlist when playback starts from the cache
                  intent = Audio521065_PlaylistManager.createLoadIntent(this,
                        "Audio521065_playlist.json");
                  // Reloads this screen's saved playlist file when the play request fires.
                  PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);

                  playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_LOAD_INTENT",
                        pendingPlaylistIntent);
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                  // Without a PendingIntent nothing is queued.
                  if (pendingIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // play as soon as the track is downloaded
                  if (audioCacheService != null) {
                     // With the cache service bound, the request goes straight to it. Otherwise
                     // the same download is sent as a DOWNLOAD command with AUTOPLAY set and the
                     // PendingIntent attached.
                     audioCacheService.queueDownload(track.url, false, true, pendingIntent);
                  } else {
                     intent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", track.url);
                     intent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(intent);
                  }
                  break;
               }
            }
            return true;
         // Download only, without playing. Live streams and non-remote tracks get nothing.
         case MENU_TRACK_DOWNLOAD:
            if (playlist != null) {
               track = playlist.getItem(selected);
               if (track != null && track.isRemote() && !track.trackType.isLive()) {
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(track.url);
                  } else {
                     intent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", track.url);
                     intent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            return true;
         // Cancelling needs a bound cache service. Otherwise nothing happens.
         case MENU_TRACK_CANCEL:
            if (playlist != null && audioCacheService != null) {
               track = playlist.getItem(selected);
               if (track != null) {
                  audioCacheService.cancelDownload(track.url);
               }
            }
            return true;
         // Play-pause and resume both start the row's track through playTrackAt.
         case MENU_TRACK_PLAY_PAUSE:
         case MENU_TRACK_RESUME:
            playTrackAt(selected);
            break;
         // Pause and stop act only when this playlist is the one playing and the row is its
         // current track. Otherwise the selection is consumed without effect.
         case MENU_TRACK_PAUSE:
            if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrent(selected)) {
               audioService.playerType = 0;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
            return true;
         case MENU_TRACK_STOP:
            if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrent(selected)) {
               audioService.playerType = 0;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
            return true;
         // When the service plays this playlist and the track is playable, the service seeks to 0
         // and the saved progress is cleared. Otherwise only the saved progress is cleared. The
         // list is redrawn only when something changed.
         case MENU_TRACK_RESET:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isCurrent(selected)) {
                  audioService.playerType = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.urlAt(selected), 0);
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.urlAt(selected), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            return true;
         // Removes the cached copy of the row's track, directly or through a DELETE command when
         // the cache service is not bound.
         case MENU_TRACK_DELETE:
            if (playlist != null) {
               track = playlist.getItem(selected);
               if (track != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(track.url);
                  } else {
                     intent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", track.url);
                     startService(intent);
                  }
               }
            }
            return true;

         // Unknown groups go to the base class.
         default:
            return super.onContextItemSelected(item);
         }
         analyticsEventName();
         getActivityTitleForAnalytics();
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Hands the playlist to the manager and asks it to write Audio521065_playlist.json. The outcome
    * returns as PLAYLIST_SAVED or as ERROR with ERROR_SAVING.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.SAVE", null,
            this, Audio521065_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME",
            "Audio521065_playlist.json");
      // Must come before startService, because the intent carries only the file name, not the
      // playlist.
      Audio521065_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);

   }

   /**
    * Negative positions are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0)
         return;
      playTrackAt(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * These are context menu group ids. onCreateItemContextMenu adds 1 to 4 and 6, and 11, 12 and 19
    * for a remote file, with 13 while its download is queued or running. Ids 14 to 18 are handled
    * in onContextItemSelected but are not added there.
    */
   private static final int SET_RINGTONE = 1;
   private static final int SET_NOTIFICATION = 2;
   private static final int SET_ALARM = 3;
   private static final int SHARE_CONTEXT_MENU = 4;
   private static final int MENU_TRACK_INFO = 6;
   private static final int MENU_TRACK_PLAY = 11;
   private static final int MENU_TRACK_DOWNLOAD = 12;
   private static final int MENU_TRACK_CANCEL = 13;
   private static final int MENU_TRACK_PLAY_PAUSE = 14;
   private static final int MENU_TRACK_RESUME = 15;
   private static final int MENU_TRACK_PAUSE = 16;
   private static final int MENU_TRACK_STOP = 17;
   private static final int MENU_TRACK_RESET = 18;
   private static final int MENU_TRACK_DELETE = 19;

   /**
    * Adds nothing for a missing playlist or an invalid position. The ringtone entry also needs a
    * phone-capable device.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position))
         return;
      AudioItem track = playlist.getItem(position);
      if (track != null) {
         menu.setHeaderTitle(track.title);
         menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && isPhoneCapable())
         menu.add(SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
         menu.add(SET_NOTIFICATION, position, Menu.NONE,
               R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
         menu.add(SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
         menu.add(SHARE_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
      // Download entries appear only for remote, non-live tracks. Cancel also needs a bound cache
      // service that reports the url as queued.
      if (track != null && track.isRemote() && !track.trackType.isLive()) {
         menu.add(MENU_TRACK_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
         menu.add(MENU_TRACK_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
         menu.add(MENU_TRACK_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
         if (audioCacheService != null && audioCacheService.isQueued(track.url))
            menu.add(MENU_TRACK_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio521065_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the shared ParentChecker with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * After the write-settings page returns, the pending action is retried only if access is now
    * granted and both pending values are set. Otherwise both are cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
               setSoundOrRequestPermission(pendingPermissionCode, pendingPermissionTrack);
            }
         } else {
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The request code also serves as the runtime permission request code, so
    * onRequestPermissionsResult knows which sound type to set. The pending values stay set while a
    * request is outstanding and are cleared once the sound is applied or the request is declined.
    */
   private void setSoundOrRequestPermission(int requestCode, int track) {
      pendingPermissionCode = requestCode;
      pendingPermissionTrack = track;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When Android asks for an explanation, a choice dialog comes first, and only OK sends
         // the request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showChoiceDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                           pendingPermissionCode = -1;
                           pendingPermissionTrack = -1;
                           break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                           ActivityCompat.requestPermissions(Audio521065.this,
                                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                 pendingPermissionCode);
                           break;
                        }
                        default: {
                           pendingPermissionCode = -1;
                           pendingPermissionTrack = -1;
                           break;
                        }
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {

                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                     }
                  });
            return;
         }
         // No explanation is needed, so the system request goes out directly with the sound code
         // as the request code.
         ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         return;
      }
      // Permission is already granted, so the sound is applied now. Example: code 2 with track 5
      // sets track 5 as the notification sound, and then both pending values reset to -1.
      switch (requestCode) {
      case REQUEST_SOUND_SYSTEM:
         applySoundToTrack(track, RingtoneManager.TYPE_RINGTONE);
         break;
      case REQUEST_NOTIFICATION_SOUND:
         applySoundToTrack(track, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case REQUEST_ALARM_SOUND:
         applySoundToTrack(track, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }
      pendingPermissionCode = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Requires mounted external storage, a playlist, a valid index and a non-live item. A ringtone
    * also needs a phone-capable device. The work itself is done by SetRingtoneService.
    */
   private void applySoundToTrack(int track, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            // An invalid index gives null and leads to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (item != null) {
               if (item.trackType.isLive()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               // Notification and alarm sounds work on any device. Only a ringtone is refused
               // without telephony.
               if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                  startService(
                        new Intent(this, SetRingtoneService.class)
                              .putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_ITEM", item)
                              .putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder)
                              .putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_TYPE",
                                    type));
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the first result is checked because a single permission is requested. An empty result
    * array counts as denied. The pending values are cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[],
         int[] grantResults) {
      switch (requestCode) {
      case REQUEST_SOUND_SYSTEM:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // user granted file permission
            applySoundToTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case REQUEST_NOTIFICATION_SOUND:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // user granted file permission
            applySoundToTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case REQUEST_ALARM_SOUND:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // user granted file permission
            applySoundToTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         // Other request codes go to the base class. The pending values are still cleared below.
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionCode = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Order matters here. The controls stub is inflated before the buttons are looked up. The
    * recycler and layout manager exist before any playlist is shown. Saved state is restored
    * before the load decision, because it decides the load's max age.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio521065_activity_title);

      // setup audio controls
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton btn = (ImageButton)findViewById(R.id.prev);
      if (btn != null)
         btn.setOnClickListener(this);
      btn = (ImageButton)findViewById(R.id.next);
      if (btn != null)
         btn.setOnClickListener(this);
      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null)
         btn.setOnClickListener(this);
      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if (btn != null)
         btn.setOnClickListener(this);

      // end setup audio controls

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The recycler's own size does not depend on its content.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (titleResId == -1)
         titleResId = ActivityTitles.getDefaultIndex(this);

      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A track-info request in progress survives recreation. It forces a max age of 0 for the
         // load below.
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            restoringTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // A restored title is shown right away, before the service reports anything.
         if (statusText != null)
            setTitleText(statusText);
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 when the extra is absent.
         autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
         intent.getBooleanExtra(AutoPlayNotification, false);
      }
      pendingAutoRefresh = false;
      // While the manager is already loading or expanding, no new request is sent. Its broadcast
      // delivers the playlist instead. Expandability is recomputed only on a fresh start, and
      // needRefresh then mirrors it.
      if (!Audio521065_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio521065_track_types, R.array.Audio521065_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // 24 * 3600 * 1000 = 86,400,000 ms, one day. The age is 0 when the track-info dialog
            // is showing or being restored.
            requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 24 * 3600 * 1000 : 0);
         } else {
            // A non-expandable playlist is built straight from the resource arrays without the
            // manager.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio521065/playlist_960205_546104_521065";
            builder = builder.withResources(this, R.array.Audio521065_track_files,
                  R.array.Audio521065_track_titles,
                  R.array.Audio521065_track_descriptions, R.array.Audio521065_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = this.getClass().getName();
            // The built playlist goes straight to the adapter. The service receives it in
            // onServiceConnected.
            playlist = builder.build();
            refreshPlaylistView();
         }
      } else {
         // On recreation these flags come from the saved state instead.
         if (savedInstanceState == null) {
            playlistExpandable = needRefresh = Playlist.isExpandable(this,
                  R.array.Audio521065_track_types, R.array.Audio521065_track_files);
         }
         // An expansion still running shows its animation again.
         if (Audio521065_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // The volume keys adjust music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 takes the accent from the toolbar theme until a swatch arrives in onToolbarSwatchReady.
      applyToolbarTheme(-1);
   }

   /**
    * Cancelling the progress dialog aborts the info task and removes the dialog, so the next show
    * creates it again and does not reuse the old item.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DIALOG_TRACK_INFO: {
         LayoutInflater factory = LayoutInflater.from(this);
         infoView = factory.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
               .setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // OK and cancel both clear the flag, so onSaveInstanceState records the
                     // dialog as closed and onPrepareDialog stops filling it.
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
         break;
      }
      case DIALOG_PROGRESS: {
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         // No progress value. The spinner turns until a result arrives or the user cancels.
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (currentInfoTask != null) {
                  currentInfoTask.cancel(true);
                  currentInfoTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_PROGRESS);
               }
            }
         });
         dialog = progressDialog;
         break;
      }
      default:
         return super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * DIALOG_PROGRESS is prepared on every show, including the re-show after recreation, so
    * pendingItem alone decides whether a fetch starts.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case DIALOG_PROGRESS:
         final AudioItem item = pendingItem;
         if (item != null) {
            // For live streams, metadata is fetched unless the url equals lastBadHtml. In that
            // case empty info is shown at once.
            if (item.trackType.isLive()) {
               if (isNewHtml(item.url)) {
                  pendingItem = item;
                  // The task is kept in currentInfoTask, so cancelling dialog 3 or destroying the
                  // screen can stop it.
                  MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackPathCallback(this, item));
                  currentInfoTask = metadataTask;
                  metadataTask.execute(new String[] { item.url });

               } else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
               break;
            }
            pendingItem = item;
            Task.Callback<TrackInfo> callback = new Task.Callback<TrackInfo>() {
               @Override
               public void onResult(TrackInfo result) {
                  // A failed or empty lookup shows the item's own title and description.
                  if (result == null || result == TrackInfo.empty())
                     handler.post(new ShowTrackDialogTask(Audio521065.this, item));
                  else
                     new Audio521065TrackInfoCallback(Audio521065.this, item).onTrackInfo(result);
               }
            };
            // Assets are read through a file descriptor. Every other item is looked up by url
            // through StreamInfoTask.
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(callback);
               currentInfoTask = assetTask;
               try {
                  String fromUri = item.url;
                  String audioFolder = playlist.folder;
                  // Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null or empty
                  // folder uses the url as it is.
                  if (audioFolder != null && !"".equals(audioFolder)) {
                     fromUri = audioFolder + "/" + fromUri;
                  }
                  // openFd throws IOException for a missing asset. The catch then clears the
                  // lookup and posts the error runnable, which closes dialog 3 and shows a toast.
                  assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri) });
               } catch (IOException e) {
                  e.printStackTrace();
                  currentInfoTask = null;
                  pendingItem = null;
                  if (handler != null)
                     handler.post(new ShowTrackInfoErrorTask(this));
               }
            } else {
               StreamInfoTask streamTask = new StreamInfoTask(callback);
               currentInfoTask = streamTask;
               streamTask.execute(new String[] { item.url });
            }
         } else {
            // With no pending item, the progress dialog removes itself through a post, after the
            // prepare step finishes.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_PROGRESS);
                  }
               });
            }
         }
         break;
      case DIALOG_TRACK_INFO:
         // Each section (artist, album, year, shoutcast, description) is shown only when its text
         // is non-empty, and its heading and divider are hidden along with it.
         if (showingTrackInfo && infoView != null) {
            // An empty title falls back to the no-title text.
            TextView title = (TextView)infoView.findViewById(R.id.title_text);
            if (title != null)
               title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)infoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artist != null) {
                  artist.setText(trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artist != null)
                  artist.setVisibility(View.GONE);
            }
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView album = (TextView)infoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (album != null) {
                  album.setText(trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (album != null)
                  album.setVisibility(View.GONE);
            }
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView year = (TextView)infoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (year != null) {
                  year.setText(trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (year != null)
                  year.setVisibility(View.GONE);
            }
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)infoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcast != null) {
                  shoutcast.setText(trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcast != null)
                  shoutcast.setVisibility(View.GONE);
            }
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView description = (TextView)infoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (description != null) {
                  description.setText(trackInfoDescription);
                  description.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)infoView
                        .findViewById(R.id.scrollview);
                  // The saved scroll offset is applied in a post, after the description has been
                  // laid out.
                  if (scrollView != null)
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
               }
            } else {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (description != null) {
                  description.setVisibility(View.GONE);
               }
            }
         }
         break;
      default:
      }
   }

   /**
    * Clears the task and the pending item first, so recreation does not restart the fetch. With
    * real shoutcast info, the title gets the song title after a blank line, and a status block is
    * built, which reads online when status is non-zero. Artist, album and year are always empty
    * here.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      currentInfoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_PROGRESS);
               if (info != null && info != ShoutcastInfo.empty()) {
                  // Example: item title "Radio" and song title "Tune" give "Radio", two line
                  // breaks, then "Tune". An empty song title leaves just "Radio".
                  String sep = System.getProperty("line.separator");
                  trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep
                        + sep + info.getSongTitle() : item.title;
                  trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                        + sep
                        + getString(R.string.metadata_current_listeners, info.currentListeners,
                              info.uniqueListeners)
                        + sep
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + sep
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + sep
                        + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.url);
            }
         });
      }
   }

   /**
    * The three steps the track-info helpers take around filling the fields: the lookup is
    * dropped, the pending item is cleared, and the dialog opens at the top.
    */
   void stopTrackInfoLookup() {
      currentInfoTask = null;
   }

   void clearPendingItem() {
      pendingItem = null;
   }

   void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
   }

   /**
    * False for a null url. True for any other url that differs from lastBadHtml.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * The refresh item exists only when needRefresh is set. The stored reference drives the start
    * and stop of the animation, and a start requested before the menu existed runs now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareActionEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the ad into the same layout that onCreate used.
      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
      case R.id.shuffle_mode_on:
         // The shuffle choices apply the mode and then still fall through to super, because
         // handled stays false.
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         // Repeat options without a playlist fall through to super.
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else
            handled = false;
         break;
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else
            handled = false;
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else
            handled = false;
         break;
      // Stops the service when it is bound. Nothing happens otherwise.
      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(intent);
         }
         break;
      case R.id.refresh:
         // The list position is saved before expanding, so refreshPlaylistView can restore it
         // afterwards.
         savePlaybackState();
         expandPlaylist();
         analyticsEventName();
         getActivityTitleForAnalytics();
         break;
      case R.id.share:
         String textToShare = "";
         // The share text prefers the service's current track: its title, unless that is the
         // no-track text, plus its url. Next comes this playlist's selected item. The activity
         // title is the last fallback.
         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               textToShare = getString(R.string.listening_to, title);
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.hasUrl()) {
               if (textToShare.length() > 0)
                  textToShare += " ";
               textToShare += current.url;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            textToShare = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (textToShare.length() == 0) {
            textToShare = getString(R.string.listening_to,
                  ActivityTitles.getTitle(this, titleResId));
         }
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
         startActivity(shareIntent);
         break;
      // This entry always shows the no-current-track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;

      default:
         handled = false;
         break;
      }
      // Unhandled items go to the base class, and its answer is returned.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * Does nothing until the time view has been found. Otherwise stops the blinker and leaves the
    * view visible.
    */
   private void resetTitleBlink() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Saved as GettingTrackInfo, so a lookup interrupted by recreation runs again when dialog 3 is
    * shown once more. Every end of a lookup clears it.
    */
   AudioItem pendingItem;

   @Override
   protected void onPause() {
      super.onPause();
      // Saved on every pause, so the position and state survive the process being killed.
      savePlaybackState();
      retainedInstance = false;
   }

   /**
    * The running lookup. It is cancelled when dialog 3 is cancelled or the screen is destroyed.
    */
   InfoTask currentInfoTask;

   @Override
   protected void onDestroy() {
      // The running info task is cancelled before the activity goes away.
      if (currentInfoTask != null) {
         currentInfoTask.cancel(true);
         currentInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      // Stops the blink timer so it no longer toggles the time view.
      blinker.stop();
      super.onDestroy();
   }

   /**
    * Play sends the current index, or 0 when there is no playlist. Prev and next move only the
    * local index and redraw the list when this playlist is not the one playing. Otherwise they are
    * forwarded to the service.
    */
   @Override
   public void onClick(View view) {
      if (view == null)
         return;

      int id = view.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            // Play always hands this playlist to the service first, taking over from any other
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", playlist == null ? 0 : playlist
                  .getCurrentIndex());
            intent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         if (!isPlayingThisPlaylist()) {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            Intent intent = new Intent(audioService.getPrevAction(), null, this,
                  audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.next) {
         if (!isPlayingThisPlaylist()) {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            Intent intent = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.indicator_shuffle) {
         // Toggles between the two shuffle modes stored in preferences, with a toast naming the
         // new state.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
         switch (mode) {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         default:
            break;
         }
      }
   }

   /**
    * Turning shuffle on shuffles the local playlist. The service's playlist is shuffled as well
    * only when it does not already share its order with the local one, so a shared instance is not
    * shuffled twice. Turning shuffle off leaves the order as it is. The mode is saved under
    * PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Example: screen and service share one instance, so hasSameOrder is true after the
            // local shuffle and the service's list is not shuffled a second time.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
               servicePlaylist.shuffle();
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes at once, so a getShuffleMode call right after returns the new mode.
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0)
         showToast(toast);
   }

   /**
    * SEQUENTIAL shows the plain icon in the tint color. SHUFFLE keeps the icon and switches to the
    * accent color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         int color;
         switch (mode) {
         case SEQUENTIAL:
            btn.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
            color = tintColor;
            break;
         case SHUFFLE:
            color = accentColor;
            break;
         default:
            btn.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The mode goes to the service, the playlist, the icon and the REPEAT_MODE preference, so the
    * next getRepeatMode returns it.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0)
         showToast(toast);
   }

   /**
    * OFF shows the repeat icon in the tint color. ONE_TRACK shows the repeat-one icon in the
    * accent color. ALL_TRACKS shows the repeat icon in the accent color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
      if (btn != null) {
         int color;
         switch (mode) {
         case OFF:
            btn.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
            color = tintColor;
            break;
         case ONE_TRACK:
            btn.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
            color = accentColor;
            break;
         case ALL_TRACKS:
            btn.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
            btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = accentColor;
            break;
         default:
            btn.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OK and Cancel share okListener, which tells them apart by the which argument. Back or a touch
    * outside goes to cancelListener.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener,
         DialogInterface.OnCancelListener cancelListener) {
      Dialog dialog = new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
      dialog.show();
   }

   /**
    * playing=true still shows the play button when another playlist is the one playing.
    */
   private void updatePlayPauseVisibility(boolean playing) {
      // the pause button is only shown while this playlist is the one playing
      boolean showPause = playing && isPlayingThisPlaylist();
      // Exactly one of play and pause is visible at a time.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For expandable playlists only: status EXPANDED expands again, SAVED loads with a one-day
      // max age, and any other status does nothing.
      if (playlistExpandable) {
         AdLoader.resume();
         PlaylistStatus status = Audio521065_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            requestPlaylistLoad(24 * 3600 * 1000);
      }
   }

   /**
    * maxAge is in milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void requestPlaylistLoad(long maxAge) {
      Intent intent = new Intent(
            "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.action.LOAD", null,
            this, Audio521065_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME",
            "Audio521065_playlist.json");
      intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys must match those read in onCreate. The scroll offset is taken from the live view
    * only while the dialog is showing. Otherwise it is not written, and onCreate defaults it to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Only a running lookup is saved. onCreate treats its presence as a dialog being restored.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && infoView != null) {
         View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      // serviceBinding stops a second bind while the first is still pending.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev546104.app960205.audio.action.START", null, this,
               AudioService.class);
         // Player type 0 is the same value sent on every other intent to the service.
         intent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound becomes true only when the connection arrives.
      if (!cacheBound)
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      // Each receiver is registered only when its field is null, matching the unregister-and-null
      // in onStop.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev546104.app960205.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev546104.app960205.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev546104.app960205.Audio521065.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
      if (audioCacheServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCache.broadcast.LOADED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }
      // The controls are refreshed from whatever the service reports, or reset when it is not yet
      // bound.
      refreshPlaybackUi();
   }

   private SetRingtoneReceiver setRingtoneReceiver;

   private PlaylistManagerReceiver playlistManagerReceiver;

   private AudioServiceReceiver audioServiceReceiver;

   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      boolean saving = Audio521065_PlaylistManager.isSavingOrExpanding(this);
      if (playlistExpandable && !saving)
         savePlaylist();
      // Cancelled before the cache service is unbound, so its loop ends early.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // serviceBinding is included so a bind still pending is released too.
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      if (audioCacheServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
      // Cached views are dropped so they are looked up again on the next start.
      titleView = null;
      seekBar = null;
      // The animation collapses while the screen is stopped. onCreate, onRestart and
      // onCreateOptionsMenu start it again when needed.
      stopRefreshAnimation();
   }

   /**
    * Looks up the seek bar again on every call. When the service is unbound or plays another
    * playlist, the controls reset to the no-track state.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         seekBar.setEnabled(true);
         if (audioService.hasTrack()) {
            int position;
            // The max is the service duration, in the same unit as the positions from getPosition
            // and POSITION_CHANGED.
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when it is unset or shows the no-track
            // text, so a now-playing text from a broadcast is kept.
            if (titleView == null || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
               setTitleText(audioService.getNowPlayingText());
            }
            position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00.
            setTotalTimeText(duration == -1 ? "0:00" : TimeFormat.format(duration));
            if (audioService.isPlaying()) {
               // Starts the once-a-second position updater.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            seekBar.setProgress(0);
         }
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Only drags by the user seek, and only while this playlist is the one playing. The
            // time text follows the drag either way.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if (!fromUser)
                  return;
               if (audioService != null) {
                  if (isPlayingThisPlaylist())
                     audioService.seekTo(progress);
                  setCurrentTimeText(TimeFormat.format(progress));
               }
            }
         });
         // Pause shows only when the service is playing this playlist.
         updatePlayPauseVisibility(audioService.isPlaying());
      }
   }

   @Override
   protected void onToolbarSwatchReady(int color, int themeColor) {
      // A color of -1 means no swatch color. The theme is still applied.
      if (color != -1) {
         this.toolbarColor = color;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }
      // A themeColor of -1 resolves the accent from the toolbar theme.
      applyToolbarTheme(themeColor);
   }

   /**
    * The checked submenu items mirror the stored preferences, not the playlist.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int idToCheck = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on;
            item = subMenu.findItem(idToCheck);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int idToCheck = R.id.repeat_mode_off;
            switch (mode) {
            case OFF:
               break;
            case ONE_TRACK:
               idToCheck = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               idToCheck = R.id.repeat_mode_all;
               break;
            default:
               break;
            }
            item = subMenu.findItem(idToCheck);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * These are launching-intent extras read in onCreate. AutoPlayTrack holds a track index, where
    * -1 means none.
    */
   private static final String AutoPlayNotification = "fromNotification";
   private static final String AutoPlayTrack = "AutoPlayTrack";

   @Override
   protected void onUserLeaveHint() {
   }
}
