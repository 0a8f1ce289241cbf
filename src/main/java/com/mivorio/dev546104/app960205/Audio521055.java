/*
 * Shows a screen listing audio tracks in a RecyclerView, with a transport bar of play, pause,
 * previous and next buttons, a seek bar, time labels and shuffle and repeat indicators. It binds
 * to AudioService for playback and to AudioCacheService for offline copies, and mirrors their
 * state through local broadcasts. A non-expandable playlist is built straight from resource
 * arrays. An expandable one is loaded, expanded and saved by Audio521055_PlaylistManager, which
 * reports back to PlaylistManagerReceiver. onStart binds both services and registers four
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields can be null
 * whenever a bind is still pending. Context-menu actions set a track as a system sound after a
 * write-settings and then storage permission chain, share it, fetch its info for a dialog, or
 * drive downloads, while CacheSyncTask keeps cache flags in line with disk and player state.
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

public class Audio521055 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this screen. isParentReachable asks it about this
     * activity with the "material" value.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour last reported by onToolbarSwatchReady. It is applied to the music_controls
     * container.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view was found. It is saved as
     * "StatusText", and it is compared with the no_track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in playerConnection and cleared in onDestroy. It stays
     * null until the first connect, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and dropped in onStop. The null check in onStart keeps it
     * from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and cleared by onStop or a disconnect. onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Where it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent, and CacheSyncTask does no work.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Process-local broadcast hub obtained in onCreate. All four receivers register on it in
     * onStart and unregister in onStop, so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest reconciliation pass. A new one starts on every cache connect and on every LOADED
     * broadcast, and onStop cancels whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored across recreation, reset
     * to 0 for each new info result, and reapplied by a posted scrollTo once the description is
     * set.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog. fillTrackInfo writes them, onPrepareDialog reads them, and each
     * is saved to and restored from the bundle under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is open. It is saved as
     * "GettingTrackInfo", so a recreated activity treats the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind dialog 3. Cancelling that dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once a result arrives.
     */
    InfoTask pendingTask;
    /**
     * A live stream whose url equals this value skips the metadata fetch in onPrepareDialog and
     * shows empty info straight away. The value is carried across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether loads,
     * refreshes and saves go through the playlist manager, and whether onRestart and onStop touch
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service exist. onCreate resets it, and
     * refreshAdapter or the service connection clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null while the menu has not been built or when
     * refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * start it once the item exists. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh entry is kept in the options menu. It is set only for expandable
     * playlists and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog (id 2) is up. Its OK and cancel handlers clear it, and onCreate
     * uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to ActivityTitles. It stays -1 until onCreate asks for the default, and it
     * supplies the fallback share text.
     */
    int titleResId = -1;
    /**
     * Which system sound a pending permission chain is for: 1 ringtone, 2 notification, 3 alarm,
     * -1 none. It also serves as the requestPermissions request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending permission chain will set as a sound. It is -1 when no chain
     * is running.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour for play, pause, skip buttons, title and times. applyToolbarTheme replaces this
     * starting value.
     */
    private int activeColor = -536870913;
    /**
     * Colour for shuffle and repeat indicators in their off state, and their starting tint.
     * applyToolbarTheme derives it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart and playTrack do not bind a second time
     * before the connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries and actions. Nothing in this class
     * assigns them a different value.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; each tick shows the label when true, then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Task callbacks post their dialog work here so
     * it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by refreshAdapter or the service connection, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. Connecting is where a playlist loaded before the bind gets
     * handed to or aligned with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, so the activity can call it
            // directly rather than through intents.
            Audio521055.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio521055.this.serviceBound = true;
            // Runs before the playlist check, so the bar first reflects whatever the service is
            // already doing.
            Audio521055.this.updatePlaybackUi();
            // A paused track from this list makes the time label blink, just as the Paused
            // broadcast does.
            if (Audio521055.this.audioService != null && Audio521055.this.isPlayingCurrentPlaylist()
                    && Audio521055.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio521055.this.startBlink();
            }
            if (Audio521055.this.playlist != null && Audio521055.this.audioService != null) {
                Playlist servicePlaylist = Audio521055.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance, so both share one current index and playback state.
                    if (Audio521055.this.playlist.isSameAs(servicePlaylist)) {
                        Audio521055.this.playlist = servicePlaylist;
                        Audio521055.this.audioService.playerType = 0;
                        Audio521055.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio521055.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance so row highlights
                            // follow the service.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this screen's playlist
                    // without starting playback.
                    Audio521055.this.audioService.setPlaylist(Audio521055.this.playlist);
                    Audio521055.this.audioService.playerType = 0;
                    Audio521055.this.audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over the generic start-at-track-0
                // request, and both requests are cleared once one of them is used.
                if (Audio521055.this.autoPlayTrack >= 0) {
                    Audio521055.this.playTrack(Audio521055.this.autoPlayTrack);
                    Audio521055.this.autoPlayTrack = -1;
                    Audio521055.this.autoPlayPending = false;
                } else if (Audio521055.this.autoPlayPending) {
                    Audio521055.this.playTrack(0);
                    Audio521055.this.autoPlayPending = false;
                }
            }
            // Indicators are refreshed after a connect because getShuffleMode and getRepeatMode
            // can fall back to the service when no preference value exists.
            Audio521055.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy, and
            // serviceBinding is reset only in onStop.
            Audio521055.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Each connect starts a fresh CacheSyncTask so list rows
     * match the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio521055.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio521055.this.cacheBound = true;
            // The service is switched to the shared "audio_cache.dat" first. The screen-specific
            // file name is then handed to mergeAndDelete.
            Audio521055.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Audio521055.this.audioCacheService.mergeAndDelete("Audio521055_cache.dat");
            Audio521055.this.cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and both services through this field, so it must be set
            // before execute.
            Audio521055.this.cacheSyncTask.activity = Audio521055.this;
            Audio521055.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio521055.this.cacheBound = false;
            // cacheHelper is cleared with the flag; audioCacheService itself is left as it was.
            Audio521055.this.cacheHelper = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label may be missing before the controls layout is found, and then the tick does
            // nothing.
            if (Audio521055.this.currentTimeView != null) {
                if (Audio521055.this.blinkOn) {
                    Audio521055.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio521055.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the label alternate between visible and invisible
                // on successive ticks.
                Audio521055.this.blinkOn = !Audio521055.this.blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label once per second while the service plays. It
     * reposts itself only when isPlaying is true, so the loop ends on its own after a pause or
     * stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Audio521055.this.audioService != null) {
                if (Audio521055.this.seekBar != null) {
                    final int position = Audio521055.this.audioService.getPosition();
                    // A position of -1 means the service has none yet; the label then reads 0:00.
                    if (position != -1) {
                        Audio521055.this.seekBar.setProgress(position);
                        Audio521055.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio521055.this.seekBar.setProgress(position);
                        Audio521055.this.setCurrentTimeText("0:00");
                    }
                    if (Audio521055.this.audioService.isPlaying()) {
                        Audio521055.this.seekBar.postDelayed(Audio521055.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then any album, artist and year in brackets,
     * then the url. For example, title "Song", album "A", year "1999" and url u give "Song (A,
     * 1999) u". With no title the url alone is used, and the result is always passed through the
     * listening_to string, even with an empty argument.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only present fields go in the brackets, separated by ", ". A title with nothing
                // else gets no brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.hasUrl()) {
                    description = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    description = title;
                }
            } else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Last step of the set-sound chain. It stores the type and index first, because both the
     * rationale dialog and the system permission callback finish the job later from those fields.
     */
    private void requestStoragePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the app's own OK/Cancel dialog appears first.
            // Only OK goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio521055.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio521055.this.pendingPermissionType);
                                return;
                            default:
                                Audio521055.this.pendingPermissionType = -1;
                                Audio521055.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio521055.this.pendingPermissionType = -1;
                        Audio521055.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The sound type doubles as the request code, so onRequestPermissionsResult knows
            // which sound to set.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
            return;
        }
        // The permission is already granted, so the sound is set now. Menu type 3 (alarm) maps to
        // sound type 4, the value getSoundTypeName and the service expect, while 1 and 2 pass
        // through unchanged.
        switch (pendingPermissionType) {
            case 1:
                this.setTrackAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                this.setTrackAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                this.setTrackAsSound(pendingTrackIndex, 4);
                break;
            default:
                break;
        }
        // The chain is finished here, so the pending fields go back to -1.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON copy. maxAge is in milliseconds; callers
     * pass 0 or 86400000, which is 24 hours. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.LOAD", null,
                this, Audio521055_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", "Audio521055_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Prepares the info dialog fields from an item and optional stream metadata. Metadata equal to
     * ShoutcastInfo.empty() (compared by reference) or null counts as none.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String trackInfoShoutcast;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // A known song title goes below the item title after a blank line, for example
                // "Station", separator, separator, "Song".
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // for every item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Callback target of every info fetch, including those on worker threads. Clearing pendingTask
     * and pendingItem first keeps a later cancel of dialog 3 from cancelling a task that has
     * already finished.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request gets
                    // a fresh one.
                    Audio521055.this.removeDialog(3);
                    Audio521055.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio521055.this.trackInfoScrollY = 0;
                    Audio521055.this.showingTrackInfo = true;
                    Audio521055.this.showDialog(2);
                    Audio521055.this.isDifferentHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable and uses the active colour,
     * while any other mode resets the drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates both this list and the service's. The service list is reshuffled only when it isn't
     * the same list, so a shared one isn't shuffled twice. commit writes the choice synchronously.
     * statusMessage is an optional toast text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // hasSameOrder guards against reshuffling the service copy when it already matches
            // this list's new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by enum name, and getShuffleMode reads it back with valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }
    }

    /**
     * Shows the repeat mode. ONE_TRACK gets the repeat-one drawable. OFF and ALL_TRACKS share the
     * plain drawable and end up differing by the final tint: inactive for OFF, active for the
     * others.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service, to this list and to the stored preference. statusMessage is an
     * optional toast text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMessage) {
        if (this.audioService != null) {
            // The service gets the mode directly instead of through its playlist, so a service
            // playing another list is updated as well.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows either play or pause. Pause appears only when the caller says playing and the service
     * list is this screen's, so another screen's playback leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            // Button views are looked up lazily because the controls come from a ViewStub and may
            // not exist at first call.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service isn't bound or the path is empty; otherwise checks that the file
     * at that path exists.
     */
    private boolean hasCacheFile(final String path) {
        // Called from CacheSyncTask's worker thread, so it only reads fields and checks the file
        // system.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * True when url is non-null and differs from lastBadHtml. A null url always gives false.
     */
    private boolean isDifferentHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the set-sound chain on Android M and up. OK opens the system write-settings
     * page for this package with request code 50, and onActivityResult continues to the storage
     * step.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app960205"));
                        Audio521055.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        // Any other button ends the chain and clears both pending fields.
                        Audio521055.this.pendingPermissionType = -1;
                        Audio521055.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio521055.this.pendingPermissionType = -1;
                Audio521055.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. When the service holds an
     * equivalent list, the new list takes over its current track and playback state. A different
     * list makes the method return without changing the service.
     */
    private void applyPlaylist(final Playlist list) {
        if (this.audioService != null && list != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the comparisons below.
                Playlist.prepareComparison();
                // Index alignment is skipped when the service already holds this very playlist.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    // The service index is trusted only if it still points at the service's
                    // current item. For example, if index 2 holds another track now, the current
                    // item is searched in the new list, by item and then by url, and might be
                    // found at 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed lookup leaves -1, which isValidIndex rejects, so the list keeps its
                    // own current index.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service list is this very one.
                list.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(list);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text rather than queueing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no colour was given, so it is resolved from the toolbar theme; with no theme,
     * activeColor keeps its earlier value. Since -1 is also opaque white as an ARGB int, white
     * can't be passed in directly. inactiveColor comes from ThemeUtils.secondaryTextColor and is used for
     * the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int primaryColor) {
        // With no toolbar theme and -1, activeColor keeps its field value.
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                this.activeColor = primaryColor;
            }
        } else {
            this.activeColor = primaryColor;
        }
        // Inactive starts equal to active. It is replaced by a secondary text colour only when a
        // toolbar theme exists.
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), this.activeColor);
        }
        // Transport buttons, title and times get the active colour. Shuffle and repeat indicators
        // get the inactive colour until their update methods retint them by mode.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets one playlist item as a system sound through SetRingtoneService. The checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and telephony for
     * ringtones. Each failure shows its own long toast instead.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        // Without mounted storage nothing is attempted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are rejected for every sound
                    // type.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; a device without telephony cannot use one.
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the sound type. Its
                    // result comes back as a broadcast to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName throws for types other than 1, 2 and 4, so callers must pass
        // already-mapped values.
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing unless the adapter has an item at index and a service is bound. The service
     * gets this list with playerType 0 and auto-start off before the play command.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            // The list's current index moves even when no service is bound yet, so the row
            // highlight updates and a later connect starts from here.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoStart(false);
            // Playback is started through a service intent carrying the index, not a direct call.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi take the title from the service again,
            // since it treats a missing view as stale.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding with the same intent lets playerConnection run updatePlaybackUi once the
                // service is reachable.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other value,
     * including menu type 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private void setTrackTitle(final String statusText) {
        // The text is stored before the view lookup, so it survives for saving even when the view
        // is missing.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The builder only
     * carries key, modes and id; the arrays travel as resource ids in the intent, and the manager
     * saves the result and then broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio521055_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio521055/playlist_960205_546104_521055";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        // The manager reads its starting playlist from this static slot rather than from the
        // intent.
        Audio521055_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521055_track_files);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521055_track_titles);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521055_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521055_track_types);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", "Audio521055_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist and runs any pending auto-play. The adapter is created once, with
     * this activity as click and context-menu listener, and later lists are swapped in.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio521055));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // This is the activity-private preference file, separate from getPrefs. "listIndex" is
        // written by savePlaybackState.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play only takes over an idle service or one paused on another list.
                // Example: the service is paused on this same list, so nothing starts, and the
                // request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without any auto-play request this returns early and leaves autoPlayPending
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            // Reached after either request has been looked at, whether or not playback started.
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding "PLAYLIST_MODE" and "REPEAT_MODE", separate from the
     * activity-private file used for scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev546104.app960205.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // Enum.valueOf never returns null; it throws IllegalArgumentException on an unknown
            // stored name. So the fallbacks below apply only when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            // Fallback order: this playlist's mode, then the service's, then OFF.
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // The stored value is read the same way as the repeat mode, with SEQUENTIAL as the
            // default and the same fallback order.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is), the playback state and the current
     * track. It runs on pause and before a refresh, and does nothing until the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service holds the same list.
     * Most UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M, apps need no special grant to change system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone
     * entry stays available then.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE disables the
        // ringtone option.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner through the menu item's action view. When the menu is not built
     * yet, it records the request in refreshSpinning; once the spinner is shown, the flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        boolean spinning;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            spinning = false;
        } else {
            spinning = true;
        }
        this.refreshSpinning = spinning;
    }

    /**
     * Puts the bar at 0 and the label at 0:00. The bar view is looked up again because onStop
     * drops it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared even without a menu item, so a pending spinner request is dropped as
     * well.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Brings the whole transport bar in line with the service. The seek bar is looked up on every
     * call because onStop nulls it.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The active branch applies only to the service playing this screen's list; otherwise
            // the bar is disabled and reset.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // view, no stored text, or the placeholder no_track.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Restarts the once-per-second ticker for a playing track.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only on this
                // screen's list, though the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio521055.this.audioService != null) {
                            if (Audio521055.this.isPlayingCurrentPlaylist()) {
                                Audio521055.this.audioService.seekTo(progress);
                            }
                            Audio521055.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            // Rows are redrawn so the list drops its playing highlight.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to write the current list to its JSON file. The list goes through the
     * static slot, and the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.action.SAVE", null,
                this, Audio521055_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", "Audio521055_playlist.json");
        Audio521055_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping also forces the label visible, so a blink never leaves the time hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored preferences.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the row position as their item id and the action as their group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 19 delete), which
     * onContextItemSelected relies on. Ringtone is offered only with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be kept for offline play and deleted again, and its download
            // cancelled while it is queued or running.
            if (item != null && item.isRemote() && !item.trackType.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
                // The cancel entry appears only while the cache service reports the url as queued.
                if (this.audioCacheService != null && this.audioCacheService.isQueued(item.url)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio521055_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 returns from the system write-settings page. If access was granted, the chain
        // moves on to storage permission; otherwise it ends here.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar and indicator buttons. Play, pause and stop go to the service as
     * intents; previous and next either go to the service or just move this list's cursor.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // This screen's list is handed over before play, so the button always plays from
                // this list at its current index, or 0 with no list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds another list, previous only moves the local cursor and
            // redraws rows, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and each change shows a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice. The group id selects the action and the item id is the
     * playlist position; an id of -1 falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info does not fetch here. showDialog(3) makes onPrepareDialog start the fetch for
        // pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.trackType.isLive();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Group ids 1 to 3 match the entries added in onCreateItemContextMenu, and the item id is the
        // playlist position. Write-settings access comes first; if it is already granted, the flow
        // goes straight to the storage permission.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeTrack(item);
                            // With a non-empty description the share text is the description;
                            // otherwise it falls back to listening_to with the screen title.
                            final String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.titleResId))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.trackType.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse an existing one.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        // The PLAY intent waits in the cache service until the download finishes.
                        // It names the track index, the playlist id and the manager's action
                        // prefix, so AudioService can find the list again.
                        final Intent playIntent = new Intent("com.mivorio.dev546104.app960205.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521055_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets the player reload this screen's saved
                        // playlist JSON if it no longer has the list.
                        final Intent loadIntent = Audio521055_PlaylistManager.createLoadIntent(this, "Audio521055_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.audioCacheService != null) {
                                // A bound cache service queues the download with the autoplay
                                // intent directly. Otherwise the same request is sent as a
                                // DOWNLOAD service intent.
                                this.audioCacheService.queueDownload(item.url, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.trackType.isLive()) {
                        if (this.audioCacheService != null) {
                            // Plain download, without autoplay, through the bound service or a
                            // DOWNLOAD intent.
                            this.audioCacheService.startDownload(item.url);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Cancelling needs the bound service; without it the choice does nothing.
                        this.audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row, like a list tap.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Group 18 rewinds the row to 0. The current track is also seeked in the player,
                // while other rows only get their saved cache progress reset, which needs the
                // cache service.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when none is bound.
                            this.audioCacheService.deleteCached(item.url);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", item.url);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up views, restores saved state and chooses how the playlist arrives. Only
     * non-expandable lists are ready when this returns; the others arrive later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio521055_activity_title);
        // The music controls are inflated from a stub. Passing View.NO_ID to setInflatedId
        // leaves the inflated root with whatever id its own layout gives it.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the music_controls layout; a failed inflation hides it.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes never alter the RecyclerView's own size, so fixed-size layout passes can be
        // used.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.titleResId == -1) {
            this.titleResId = ActivityTitles.getDefaultIndex(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match onSaveInstanceState exactly.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A fetch in progress counts as showing info, for the age check below, without
                // setting the field.
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A spinner saved as pending is replayed when the options menu is built.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is not requested from this path.
        this.autoPlayPending = false;
        if (!Audio521055_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists (with a feed) go through the playlist manager and a saved JSON copy.
            // Other lists are built straight from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521055_track_types, R.array.Audio521055_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // While info is showing, maxAge 0 is passed; otherwise a saved copy up to 24 hours
                // old is requested.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio521055/playlist_960205_546104_521055";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio521055_track_files,
                        R.array.Audio521055_track_titles, R.array.Audio521055_track_descriptions, R.array.Audio521055_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is already busy, so this screen waits for its broadcast. A fresh start
            // still works out whether the refresh entry is needed.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521055_track_types, R.array.Audio521055_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already running shows the spinner right away.
            if (Audio521055_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady reports real
        // ones.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio521055.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio521055.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item. It acts
                // only while a task exists, because showTrackInfo clears pendingTask once a result
                // arrives.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio521055.this.pendingTask != null) {
                            Audio521055.this.pendingTask.cancel(true);
                            Audio521055.this.pendingTask = null;
                            Audio521055.this.pendingItem = null;
                            Audio521055.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon; otherwise the entry is removed.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh entry exists only for expandable lists, and a spinner requested earlier
        // starts now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater and a false flag alongside the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback cannot post dialog work for a destroyed activity, and
     * the blink timer is stopped.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Each case sets handled. Unhandled items go to the superclass, whose result is returned.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist. Without one the item falls through to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track loaded, the share text is the service's now-playing text inside
                // listening_to, then the item url; the placeholder no_track is left out. Without a
                // service track, the current list item is described instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.titleResId))
                        : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle entries switch the mode but leave handled false, so the item is also
                // passed to the superclass.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and track are saved on every pause, so refreshAdapter can scroll back
        // later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the info dialog. Each section (artist, album, year, stream metadata,
            // description) is shown only when its text is non-empty, and the title falls back to
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description text has been
                            // laid out; a direct scroll could land at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521055.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Opening the progress dialog starts the fetch for pendingItem. Live streams use
            // MetadataFetchTask, assets use AssetInfoTask on an opened descriptor, and everything
            // else uses StreamInfoTask; each reports through showTrackInfo.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // Metadata is fetched only for urls other than lastBadHtml; a match shows
                    // empty info at once.
                    if (this.isDifferentHtml(item.url)) {
                        this.pendingItem = item;
                        final InfoTask.Callback metadataCallback = new InfoTask.Callback() {
                            @Override
                            public void onComplete(final Object result) {
                                Audio521055.this.showTrackInfo(item,
                                        result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        this.pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final InfoTask.Callback streamCallback = new InfoTask.Callback() {
                    @Override
                    public void onComplete(final Object result) {
                        Audio521055.this.showTrackInfo(item,
                                result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(streamCallback);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String url = item.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "music" and
                        // url "a.mp3" give "music/a.mp3". A playlist still loading gives no folder.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd opens the asset for AssetInfoTask, which reports back to
                        // showTrackInfo.
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521055.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                this.pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[] { item.url });
                return;
            }
            // Without a pending item there is nothing to fetch. The removal is posted so it runs
            // after showDialog has finished preparing this dialog.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio521055.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Any other repeat mode keeps the off entry checked.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes are the sound types from requestStoragePermission, and type 3 maps to
        // alarm sound 4. A denial or an empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including ones passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists act here. An EXPANDED status expands again, and a SAVED one loads a
     * copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Audio521055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate restores. The info scroll offset is
     * refreshed from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Connects to both services and registers all receivers for the visible lifetime, then brings
     * the bar up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action brings the service up without choosing a track. playerConnection
            // then hands over or aligns the playlist.
            final Intent intent = new Intent("com.mivorio.dev546104.app960205.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, so repeated onStart calls do
        // not register it twice; onStop unregisters and nulls them all.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960205.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app960205.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        // Runs before any connection arrives, so with no service yet the bar shows the stopped
        // state.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio521055_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending is unbound too, so no connection arrives after onStop.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Views are dropped so the next onStart and updatePlaybackUi look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch, so the controls keep their colour. The foreground is
     * passed on as is, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app960205.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list is adopted, a missing
     * saved copy triggers an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when a service is bound and
                // holds either no list or one equivalent to the old list, so a service busy with
                // another list is left alone.
                final boolean updateService = !(Audio521055.this.audioService == null
                        || Audio521055.this.audioService.getPlaylist() != null
                        && !Audio521055.this.audioService.getPlaylist().isSameAs(Audio521055.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio521055.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio521055.this.getShuffleMode();
                final Playlist currentPlaylist = Audio521055_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio521055.this.playlist = currentPlaylist;
                    // Stored preferences override the modes saved inside the loaded list.
                    Audio521055.this.playlist.repeatMode = repeatMode;
                    Audio521055.this.playlist.shuffleMode = shuffleMode;
                    Audio521055.this.applyPlaylist(Audio521055.this.playlist);
                    Audio521055.this.refreshAdapter();
                    Audio521055.this.updateModeIcons();
                    // The loaded list is saved back right away; the expanded branch below skips
                    // this because the manager already saved it.
                    Audio521055.this.savePlaylist();
                    if (updateService) {
                        Audio521055.this.audioService.setPlaylist(Audio521055.this.playlist);
                        Audio521055.this.audioService.playerType = 0;
                    }
                    Audio521055.this.updatePlaybackUi();
                    if (Audio521055.this.audioService != null && Audio521055.this.isPlayingCurrentPlaylist()
                            && Audio521055.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio521055.this.startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt from resources.
                Audio521055.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = !(Audio521055.this.audioService == null
                        || Audio521055.this.audioService.getPlaylist() != null
                        && !Audio521055.this.audioService.getPlaylist().isSameAs(Audio521055.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio521055.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio521055.this.getShuffleMode();
                final Playlist currentPlaylist = Audio521055_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio521055.this.playlist = currentPlaylist;
                    Audio521055.this.playlist.repeatMode = repeatMode;
                    Audio521055.this.playlist.shuffleMode = shuffleMode;
                    Audio521055.this.applyPlaylist(Audio521055.this.playlist);
                    Audio521055.this.refreshAdapter();
                    Audio521055.this.updateModeIcons();
                    if (updateService) {
                        Audio521055.this.audioService.setPlaylist(Audio521055.this.playlist);
                        Audio521055.this.audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio521055.this.stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app960205.Audio521055.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING needs a UI change. Save and load errors are ignored
                    // here.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio521055.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The loaded map replaced the one the last pass saw.
            Audio521055.this.cacheSyncTask = new CacheSyncTask();
            Audio521055.this.cacheSyncTask.activity = Audio521055.this;
            Audio521055.this.cacheSyncTask.execute();
        }
    }

    /**
     * Follows AudioService broadcasts for state, position, now-playing text and errors. Every
     * broadcast is ignored unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio521055.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the title shows the new track, pause is shown, and the time
                    // resets.
                    case Preparing:
                        if (Audio521055.this.audioService != null) {
                            Audio521055.this.setTrackTitle(Audio521055.this.audioService.getNowPlayingText());
                        }
                        Audio521055.this.updatePlayPauseButtons(true);
                        Audio521055.this.stopBlink();
                        if (Audio521055.this.seekBar != null) {
                            Audio521055.this.seekBar.setProgress(0);
                        }
                        Audio521055.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio521055.this.resetSeekBar();
                        Audio521055.this.updatePlayPauseButtons(false);
                        Audio521055.this.stopBlink();
                        // A stop clears a real title to empty but leaves the no_track placeholder
                        // in place.
                        if (Audio521055.this.statusText != null
                                && !Audio521055.this.statusText.equals(Audio521055.this.getString(R.string.no_track))) {
                            Audio521055.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the ticker.
                        Audio521055.this.updatePlaybackUi();
                        Audio521055.this.updatePlayPauseButtons(true);
                        Audio521055.this.stopBlink();
                        break;
                    case Paused:
                        Audio521055.this.updatePlayPauseButtons(false);
                        Audio521055.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so highlights follow playback.
                final RecyclerView.Adapter adapter = Audio521055.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521055.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev546104.app960205.extra.SEEK_POSITION", 0);
                    Audio521055.this.seekBar.setProgress(position);
                    Audio521055.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A text that arrives while stopped becomes empty
                // if a real title is showing, matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (Audio521055.this.audioService != null
                            && Audio521055.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio521055.this.statusText != null
                            && !Audio521055.this.statusText.equals(Audio521055.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio521055.this.getString(R.string.no_track);
                }
                Audio521055.this.setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app960205.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED broadcasts are received but
                // change nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio521055.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. doInBackground reads the activity's playlist and
         * services through it from the worker thread.
         */
        Audio521055 activity;

        /**
         * Returns Boolean true when any cache entry changed, so onPostExecute knows whether to
         * redraw rows.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final boolean storageReady = CacheSettings.isStorageAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands in, so no row counts as the
                    // current track.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrentTrack = item.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A downloaded item stays downloaded only while storage is available
                                // and its file exists; otherwise its downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    // A downloaded item loses its flag when storage is unavailable
                                    // or its file is gone.
                                    if (!(storageReady && this.activity.hasCacheFile(cacheItem.path))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.hasCacheFile(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued remote files start downloading only when auto-download is
                                // enabled; live streams are never downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // item is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded flags are reconciled, by the same
                    // rules as above.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.hasCacheFile(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.hasCacheFile(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when something changed and the pass was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
