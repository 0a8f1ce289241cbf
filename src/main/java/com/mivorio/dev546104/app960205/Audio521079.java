/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, and a per-track context menu for track info, sharing, setting a
 * ringtone, notification or alarm sound, and cache downloads. onCreate either builds the playlist
 * from resource arrays or asks Audio521079_PlaylistManager to load or expand it, and the answer
 * comes back as a local broadcast. onStart binds AudioService and AudioCacheService and registers
 * four local receivers, and onStop undoes all of this. The shared state is the playlist field,
 * which the adapter, the audio service and a background cache sync task all read, plus repeat and
 * shuffle modes stored in shared preferences. Track info follows a fixed order: set pendingItem,
 * show the progress dialog, start a fetch task in onPrepareDialog, then a callback calls
 * showTrackInfo, which posts the result dialog.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter, which refreshList builds with this passed three
 * times. In the context menu, each entry's group id selects the action and its item id carries the
 * track's position in the playlist.
 */
public class Audio521079 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
    /**
     * Scroll offset of the track info dialog's content. It is captured from the live view only
     * while the dialog is showing, carried through the saved-state bundle, reapplied by a posted
     * scrollTo when the dialog is prepared, and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. showTrackInfo fills them, and they
     * are saved and restored so a recreated activity can refill the dialog. A null or empty field
     * hides its heading, separator line and text, except the title, which falls back to a
     * placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, and cleared when a result arrives or the fetch is cancelled. It is
     * parcelled under "GettingTrackInfo", so a fetch can be restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    InfoTask infoTask;
    /**
     * Live-stream url compared by isNewBadHtml. A live item with exactly this url skips the
     * metadata fetch and shows its info at once. It is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;   
	
    /**
     * Context menu group ids. onContextItemSelected switches on them. Ringtone, notification and
     * alarm (1, 2 and 3) are also passed on as permission request codes, so they must keep
     * matching the request constants below.
     */
    private final static int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private final static int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_GROUP_ID_PLAY_TRACK = 14;
    private final static int CONTEXT_MENU_GROUP_ID_PLAY_CACHED_TRACK = 15;
    private final static int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_ID_RESET_POSITION = 18;
    private final static int CONTEXT_MENU_GROUP_ID_DELETE_CACHE = 19;

    /**
     * These must equal the ringtone, notification and alarm group ids. setSoundWithPermission uses
     * the group id as the request code, and onRequestPermissionsResult switches on these values.
     * If one side changes without the other, a granted permission no longer resumes the operation.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it on return.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PREPARING_TRACK_INFO = 3;

    /**
     * Sound types sent to SetRingtoneService. They differ from the menu group ids (alarm is group
     * 3 but type 4), so group ids are mapped to types before setAsSound is called.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    
    /**
     * Index into ActivityTitles. It stays -1 until onCreate fills in the default, and it is used
     * for the share text fallback.
     */
    int titleResId = -1;
    
	/**
	 * An interrupted set-as-sound request, held across the write-settings screen, the rationale
	 * dialog and the permission prompt. -1 means none, and every outcome path resets both fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track to start playing, from the launching intent's "AutoPlayTrack" extra. refreshList or
	 * the service connection consumes it, whichever first has both a playlist and a service, and
	 * then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean refreshPending;
	/**
	 * serviceBound is set once the connection arrives. bindRequested stops onStart from binding a
	 * second time while a bind is still in flight. onStop resets both.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheInterface cacheHelper;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Set when refresh progress is requested before the options menu has created the refresh item.
     * onCreateOptionsMenu then starts the progress. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item, and is true for playlists that can be expanded from their
     * sources.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It gates filling that dialog, and
     * it is saved so a recreated activity shows the dialog again and loads the playlist with no
     * age limit.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Delegates to the static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521079_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * The share item is forced into the action bar when sharing is enabled, otherwise removed. The
     * refresh item is kept only when needRefreshAction is set, and its reference is cached in
     * refreshItem for showRefreshProgress and hideRefreshProgress. Progress requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
        	MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
            	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (menuItem != null) {
            		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		menuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		showRefreshProgress();
        	}
        }
        else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Managed dialogs are built once per id and reused. removeDialog discards one, so the next
     * showDialog builds a fresh instance. The track info view is kept in a field so dialog
     * preparation and state saving can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {        
        switch (id) {
        case DIALOG_TRACK_INFO:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Both dismissing with OK and cancelling clear showingTrackInfo, so the dialog
					// is not shown again after recreation.
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_PREPARING_TRACK_INFO:
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and drops the pending item.
					// Removing the dialog makes the next request build a new one with this
					// listener.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PREPARING_TRACK_INFO);
					}
				}
			});
    		return dialog;
        default:
        	return super.onCreateDialog(id);
        }
    }
    
    /**
     * Replaced each time the track info dialog is created. It is null until then.
     */
    private View trackInfoView;
    
	/**
	 * Runs on every showDialog call. The preparing dialog is where a fetch starts. A non-live
	 * asset is read through AssetInfoTask, any other non-live item through StreamInfoTask on its
	 * url, and a live item through MetadataFetchTask unless its url matches lastBadHtml. With no
	 * pending item, the dialog is removed again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_PREPARING_TRACK_INFO:
			AudioItem item = pendingItem;
			if (item != null) {
				if (!item.trackType.isLive()) {
					pendingItem = item;
					
					// The callback holds the activity and the item. Its onResult calls
					// showTrackInfo, which clears infoTask and pendingItem.
					StreamCallback callback = new StreamCallback(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						
						try {
							AssetManager assetManager = this.getAssets();
							String path = item.url;
							// Read through the playlist at this point because the playlist may
							// still be loading and null.
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set. For example,
							// folder "music" with uri "a.mp3" opens "music/a.mp3". With a null or
							// empty folder (or a playlist still loading) the uri is opened as it is.
							if (folder != null && (!"".equals(folder))) {
								path = folder + "/" + path;
							}
							// openFd throws IOException when the path cannot be opened as a
							// descriptor. The catch below handles that.
							AssetFileDescriptor afd = assetManager.openFd(path);
			    			task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new AssetFallbackRunnable(this, item));
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.url);
					}
				}
				else {
					// isNewBadHtml is false for a null url or one equal to lastBadHtml. Example:
					// lastBadHtml "s" and url "s" skip the fetch and go straight to showTrackInfo
					// with an empty ShoutcastInfo.
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						
						MetadataCallback callback = new MetadataCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						
						task.execute(item.url);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
			} else {
	            // No pending item (for example a restored progress dialog whose fetch was
	            // cancelled), so the dialog is removed by a posted runnable after the current show
	            // call returns.
	            if (handler != null) {
	            	handler.post(new DismissRunnable(this));
	            }
			}
			break;
		case DIALOG_TRACK_INFO:
			// Filled only while showingTrackInfo is set and the view exists. For artist, album,
			// year, stream details and description alike, a non-empty value shows the heading,
			// line and text, and an empty or null one hides all three.
			if ((showingTrackInfo) && (trackInfoView != null)) {
		        TextView tv;
		        View v;
		        
		        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (tv != null) {
		        	// The title row is never hidden. An empty title shows the track_has_no_title
		        	// string instead.
		        	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
		        		tv.setText(trackInfoTitle);
		        	}
		        	else {
		        		tv.setText(getString(R.string.track_has_no_title));
		        	}
		        }
		        
	            v = trackInfoView.findViewById(R.id.artist_heading);
	            View v2 = trackInfoView.findViewById(R.id.artist_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	                if (v != null) {
	                	v.setVisibility(View.VISIBLE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.VISIBLE);
	                }
	                
	            	if (tv != null) {
	            		tv.setText(trackInfoArtist);
	            		tv.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	                if (v != null) {
	                	v.setVisibility(View.GONE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.GONE);
	                }
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	            }
	            

	            v = trackInfoView.findViewById(R.id.album_heading);
	            v2 = trackInfoView.findViewById(R.id.album_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	                if (v != null) {
	                	v.setVisibility(View.VISIBLE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.VISIBLE);
	                }
	                
	            	if (tv != null) {
	            		tv.setText(trackInfoAlbum);
	            		tv.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	                if (v != null) {
	                	v.setVisibility(View.GONE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.GONE);
	                }
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	            }
	            

	            v = trackInfoView.findViewById(R.id.year_heading);
	            v2 = trackInfoView.findViewById(R.id.year_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	                if (v != null) {
	                	v.setVisibility(View.VISIBLE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.VISIBLE);
	                }
	                
	            	if (tv != null) {
	            		tv.setText(trackInfoYear);
	            		tv.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	                if (v != null) {
	                	v.setVisibility(View.GONE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.GONE);
	                }
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	            }
	            
	            v = trackInfoView.findViewById(R.id.shoutcast_heading);
	            v2 = trackInfoView.findViewById(R.id.shoutcast_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            
	            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	                if (v != null) {
	                	v.setVisibility(View.VISIBLE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.VISIBLE);
	                }
	                
	            	if (tv != null) {
	            		tv.setText(trackInfoShoutcast);
	            		tv.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	                if (v != null) {
	                	v.setVisibility(View.GONE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.GONE);
	                }
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	            }
	            
	            v = trackInfoView.findViewById(R.id.description_heading);
	            v2 = trackInfoView.findViewById(R.id.description_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	            
	            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	                if (v != null) {
	                	v.setVisibility(View.VISIBLE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.VISIBLE);
	                }
	                
	                if (tv != null) {
	                	tv.setText(trackInfoDescription);
	                	tv.setVisibility(View.VISIBLE);
	                	
	                	// The scroll is posted because the ScrollView has no laid-out content
	                	// height yet, and an immediate scrollTo would be clamped to 0.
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
	            }
	            else {
	                if (v != null) {
	                	v.setVisibility(View.GONE);
	                }
	                if (v2 != null) {
	                	v2.setVisibility(View.GONE);
	                }
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	            }
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * Checks the submenu entries that match the shuffle and repeat modes stored in preferences, so
     * the menu reflects the last choice even before a playlist exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem;
    	
    	menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
    		android.view.SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
        		menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}
    		}
    	}
    	
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
    		android.view.SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			
    			int resourceId = R.id.repeat_mode_off;
    			switch (repeatMode) {
    			case OFF:
    				break;
    			case ONE_TRACK:
    				resourceId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				resourceId = R.id.repeat_mode_all;
    				break;
    			}
    			
        		menuItem = subMenu.findItem(resourceId);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}
    		}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Items that set handled return true at once. Other ids, including the two shuffle entries,
     * which apply their mode but leave handled false, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh: {
        	// The list position is saved before expansion replaces the playlist, so refreshList
        	// can scroll back to it.
        	savePlaylistState();
			expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        	break;
        }
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        	break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        	break;
        // Share text. With a track in the service, it is listening_to around the now-playing
        // title, unless that title is empty or equals the no_track string, then a space and the
        // item url. Example: title "Song" with url "u" gives listening_to("Song") + " u".
        // Otherwise the playlist's current item is described. An empty result falls back to the
        // activity title.
        case R.id.share: {
            String trackTitle = "";
            
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                	trackTitle = getString(R.string.listening_to, title);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                	if (currentItem.hasUrl()) {
                		if (trackTitle.length() > 0) {
                			trackTitle = trackTitle + " ";
                		}
                		trackTitle = trackTitle + currentItem.url;
                	}
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            	trackTitle = describeTrack(playlist.getCurrentItem());
            }
            
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.titleResId));
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
            
            handled = true;
            break;
        }
        // Repeat entries act only when a playlist exists. Otherwise they fall through to the
        // superclass.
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
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        }
        
        if (!handled) {
        	return super.onOptionsItemSelected(item) ? true : false;
        }
        else {
        	return true;
        }
    }

    /**
     * A background of -1 means no swatch color, so only the foreground is applied. Otherwise the
     * music controls strip is painted with the background color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
        	toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }
    
    private int toolbarColor;
    
	/**
	 * Order matters. The control stub is inflated before the buttons are looked up, state is
	 * restored before deciding how to load, and the playlist is loaded only when the manager is
	 * not already loading or expanding. If it is busy, its broadcast delivers the result, and only
	 * the expandable flag and the progress indicator are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio521079_activity_title);
        
        boolean isRestoredState = false;
		
		// The buttons live in the stubbed music_controls layout, so it is inflated before any
		// findViewById for them. setInflatedId(NO_ID) keeps the inflated root without an id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
            	stub.setVisibility(View.GONE);
            }
		}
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
		
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		// The layout is expected to contain the recycler. Rows have a fixed size, so adapter
		// changes do not remeasure the RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (titleResId == -1) {
			titleResId = ActivityTitles.getDefaultIndex(this);
		}
		
		Intent intent;
		
		if (savedInstanceState != null) {
		    // isRestoredState becomes true when the track info dialog was showing or a fetch was
		    // pending. It then forces a playlist load with no age limit.
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    isRestoredState = showingTrackInfo;
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    
		    pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

		    if (pendingItem != null) {
                isRestoredState = true;
		    }

		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    
		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) {
		    	setTrackTitle(statusText);
		    }
		    
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		
		// If the manager is already working, a second load is not started. Its broadcast is
		// awaited instead.
		if (!Audio521079_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio521079_track_types, R.array.Audio521079_track_files);
			if (playlistExpandable) {
		    	needRefreshAction = true;
		    	
		    	// The age limit is 1440 × 60000 = 86,400,000 ms, which is 24 hours, passed to the
		    	// manager's load. It is 0 when restoring track info state.
		    	long maxAge = showingTrackInfo || isRestoredState ? 0 : 1440*60000L;
		    	loadPlaylist(maxAge);
		    }
			else {
		    	// A playlist that cannot be expanded is built directly from the four resource
		    	// arrays, with the persisted shuffle and repeat modes and the class name as its
		    	// id, and shown at once.
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.key = "Audio521079/playlist_960205_546104_521079";
		        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio521079_track_files, R.array.Audio521079_track_titles,
		        		R.array.Audio521079_track_descriptions, R.array.Audio521079_track_types);
		        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        resourceBuilder.shuffleMode = getShuffleMode();
		        resourceBuilder.repeatMode = getRepeatMode();
		        
		        resourceBuilder.id = getClass().getName();
		        playlist = resourceBuilder.build();
		        
		        refreshList();
		    }
		}
		else {
            // On recreation the expandable flag already came from the bundle, so it is recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio521079_track_types, R.array.Audio521079_track_files);
            }
			if (Audio521079_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
			}
		}

		// Volume keys in this activity adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
	    
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

	    // -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
	    applyToolbarTheme(-1);
	}
	
	/**
	 * Keys must match the ones read in onCreate. The scroll offset is read from the live dialog
	 * view only while the dialog is showing. Otherwise the last stored value is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	private boolean retainingInstance;
	
	/**
	 * Set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds both services and registers four local receivers. Each step is guarded by a flag or a
	 * null check, so repeated onStart calls do not duplicate them, and onStop reverses each one.
	 * updateControls runs before either service connects, so the controls start in the no-track
	 * state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			// Set before binding, so a second onStart before onServiceConnected does not bind
			// again.
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev546104.app960205.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process. The
        // filters list every action the receiver's onReceive tests for.
        if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev546104.app960205.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
        }
		
        if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev546104.app960205.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
        }
		
        if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
		    	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
        }
		
        if (audioCacheServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960205.AudioCache.broadcast.LOADED");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		    broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
		
        updateControls();
	}
	
	/**
	 * Returning from the write-settings screen. If writing is now allowed and a request is
	 * pending, it resumes with the storage check. If not, the pending request is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
		        // Pending operation is cancelled if we end up here.
		        pendingPermissionType = -1;
		        pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group id passed by setSoundWithPermission, and only a granted
	 * first result sets the sound. The pending fields are reset after every result, including
	 * codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingTrackIndex, TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingTrackIndex, TYPE_NOTIFICATION);
			}
			break;
		case ALARM_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingTrackIndex, TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Hands the manager a bare playlist carrying this list's key, modes and id, then asks it to
	 * expand from the resource arrays and save to the JSON file. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress started
	 * here.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521079_PlaylistManager.class);
    	
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.key = "Audio521079/playlist_960205_546104_521079";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        
        Audio521079_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521079_track_files);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521079_track_titles);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521079_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521079_track_types);
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME","Audio521079_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist. Then it scrolls to the
	 * "listIndex" row saved by savePlaylistState. With both a playlist and a service available, it
	 * consumes a pending auto-play.
	 */
	private void refreshList() {
		
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,  R.layout.audio_list_row_audio521079));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(pos);
        	}
		}
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. Example: paused on this same playlist, the paused track is kept and no
				// restart happens.
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				
				refreshPending = false;
			}
			else if (refreshPending) {
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
					playTrack(0);
				}
				
				refreshPending = false;
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused. stopTitleBlink stops it and forces the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than the given age. The
	 * result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.LOAD", null, this, Audio521079_PlaylistManager.class);
		if (intent != null) {
            intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", "Audio521079_playlist.json");
			intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
			startService(intent);
		}
	}

	/**
	 * Receives the asset or stream info result. A null result is treated as TrackInfo.empty(). A
	 * non-empty title replaces the item's title in a new AudioItem, and an empty ShoutcastInfo is
	 * always passed on. The activity reference is dropped after the single call.
	 */
	class StreamCallback implements Task.Callback<TrackInfo> {
		private Audio521079 activity;
		final private AudioItem item;
		
		StreamCallback(Audio521079 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
	    }
		@Override
		public void onResult(TrackInfo info) {
			TrackInfo result = info != null ? info : TrackInfo.empty();
			
			if (result == TrackInfo.empty()) {
				activity.showTrackInfo(item, ShoutcastInfo.empty());
			}
			else if ((result.title != null) && (result.title.length() > 0)) {
				AudioItem newItem = new AudioItem(item, result.title);
				activity.showTrackInfo(newItem, ShoutcastInfo.empty());
			}
			else {
				activity.showTrackInfo(item, ShoutcastInfo.empty());
			}
			
			activity = null;
		}
	}
	
	/**
	 * Receives live-stream metadata. Null becomes ShoutcastInfo.empty(), and the activity
	 * reference is dropped after use.
	 */
	class MetadataCallback implements Task.Callback<ShoutcastInfo> {
		private Audio521079 activity;
		final private AudioItem item;
		
		MetadataCallback(Audio521079 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
	    }
		@Override
		public void onResult(ShoutcastInfo info) {
			ShoutcastInfo result = info != null ? info : ShoutcastInfo.empty();
			activity.showTrackInfo(item, result);
			activity = null;
		}
	}

	/**
	 * Shows track info from the item alone when its asset cannot be opened.
	 */
	class AssetFallbackRunnable implements Runnable {
		final private Audio521079 activity;
		final private AudioItem item;

		AssetFallbackRunnable(Audio521079 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/**
	 * Removes the progress dialog, after the current dialog call has returned.
	 */
	class DismissRunnable implements Runnable {
		final private Audio521079 activity;

		DismissRunnable(Audio521079 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_PREPARING_TRACK_INFO);
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml. Example: lastBadHtml null and
	 * url "s" gives true.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null) {
			return !url.equals(lastBadHtml);
		}
		
		return false;
	}
	
	/**
	 * The fetch state is cleared on the calling thread, and the dialog work is posted to the
	 * main-thread handler because callbacks may arrive while a dialog call is still in progress.
	 * Nothing is shown if handler is null.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;

        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
				public void run() {
                    removeDialog(DIALOG_PREPARING_TRACK_INFO);

        			String details;
                	String prefix;
                	
                	// With stream metadata, the title becomes the item title, two line separators
                	// and the song title. Example: "Radio" and "Tune" give "Radio", a blank line,
                	// "Tune". Details are five lines: online or offline (any nonzero status is
                	// online), current and unique listeners, peak, max and bitrate.
                	if (info != null && info != ShoutcastInfo.empty()) {
                		String nl = System.getProperty("line.separator");
                		if (info.getSongTitle().length() > 0) {
                			prefix = item.title + nl + nl + info.getSongTitle();
                		}
                		else {
                			prefix = item.title;
                		}
                		details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                 		getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                 		getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                 		getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                 		getString(R.string.metadata_bitrate, info.bitrate);   
                	}
                	else {
                		prefix = item.title;
                		details = "";
                	}

                	trackInfoTitle = prefix;
                	trackInfoShoutcast = details;
        	        // Artist, album and year are emptied, so their rows are hidden. The
        	        // description comes from the item, and the scroll restarts at the top.
        	        trackInfoArtist = "";
        	        trackInfoAlbum = "";
        	        trackInfoYear = "";
                	trackInfoDescription = item.description;
    			    trackInfoScrollY = 0;
        	        
        	        showingTrackInfo = true;
        	        showDialog(DIALOG_TRACK_INFO);
        	        isNewBadHtml(item.url);
                }
        	});
        }
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * With -1 the primary color comes from the toolbar_theme attribute's primary text color. A
	 * theme attribute of 0 leaves it unchanged. Any other value is used as is. The accent defaults
	 * to the primary color and is replaced by the theme's secondary text color. Transport buttons
	 * and time and title text use primary, while shuffle and repeat indicators use accent, so
	 * their active states can stand out in primary.
	 */
	private void applyToolbarTheme(int toolbarTheme) {
		if (toolbarTheme == -1) {
			toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = toolbarTheme;
		}

		accentColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
        	accentColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }
		
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;
		
		tv = (TextView) findViewById(R.id.track_title) ;
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current) ;
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total) ;
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Starting colors for the controls until applyToolbarTheme runs.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * On API 23 and later, writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite. Earlier versions report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		
		return canWrite;
	}
    /**
     * False only when a TelephonyManager reports PHONE_TYPE_NONE. This hides the ringtone menu
     * entry and refuses ringtone setting. If no manager is returned, the device is assumed to have
     * phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {  // Do what we can ...
            hasService = true;
        }
        return hasService;
    }

    /**
     * These flags gate both adding the menu entries and acting on them when selected.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    private boolean titleBlinkVisible = false;

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult picks it up. Cancel, the negative
     * button or dismissing the dialog drop the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
        String dialogText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				intent.setData(Uri.parse("package:com.mivorio.dev546104.app960205"));
        				startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
	}
	
    /**
     * Sets a track as the ringtone, notification sound or alarm sound, asking for the storage
     * permission first when it has not been granted yet.
     * @param type The context menu group id of the ringtone, notification or alarm entry.
     * @param trackIndex The index of the track you want to set.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
		// Stored first because the permission callbacks and the rationale dialog read these
		// fields, not the arguments.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user denied the permission before, explain why it is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String dialogText = getString(R.string.file_save_permission_request);
				showConfirmDialog(dialogText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType holds the group id here, so the request
								// code again matches the *_PERMISSIONS_REQUEST constants.
								ActivityCompat.requestPermissions(Audio521079.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
						}
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
			}
			else {
				// The group id doubles as the request code, routed back through
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		
		// Maps group ids to sound types. For example, the alarm group 3 becomes TYPE_ALARM 4. Any
		// other value does nothing.
		switch (type) {
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
			setAsSound(trackIndex, TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
			setAsSound(trackIndex, TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_GROUP_ID_ALARM:
			setAsSound(trackIndex, TYPE_ALARM);
			break;
	    default:
	    	break;
		}
		
        // Cancel pending operation if we got all the way down here.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Dismissing
	 * the dialog without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String text,
            DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    	new AlertDialog.Builder(this)
    		.setMessage(text)
    		.setPositiveButton(android.R.string.ok, onClickListener)
    		.setNegativeButton(android.R.string.cancel, onClickListener)
    		.setOnCancelListener(onCancelListener)
    		.create()
    		.show();
    }

    /**
     * Each cache LOADED broadcast runs a new PlaylistCacheSyncTask on the current playlist and
     * keeps it in cacheSyncTask, which onStop cancels.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The loaded map replaced the one the last pass saw.
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio521079.this;
			cacheSyncTask.execute();
		}
		
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app960205.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
    }

    /**
     * Handles the manager's results. Loaded and expanded playlists replace the field, get the
     * persisted repeat and shuffle modes, go to the service and redraw the list. Only a loaded
     * playlist is saved back, because expansion is already asked to save. NOT_LOADED falls back to
     * expansion, and an ERROR status of ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. The service is updated when it
				// has no playlist, or holds one matching the activity's old playlist, so a service
				// playing another list is left alone.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio521079_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
				
					refreshList();

	                updateShuffleIndicator(getShuffleMode());

	                updateRepeatIndicator(getRepeatMode());

					savePlaylist();

			        if (updateService) {
				        audioService.setPlaylist(playlist);
	                    audioService.playerType = 0;
	                }
	                
			        updateControls();

	                AudioService localService = audioService;
			        // If the service is paused on this list, the time label starts blinking,
			        // matching the paused state.
			        if ((localService != null) && isPlayingCurrentPlaylist() && (localService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
			        	if (blinker != null) {
			        		blinker.start();
			        	}
			        }
				}
			}
			else if ("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			}
			else if ("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio521079_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
				
					refreshList();

	                updateShuffleIndicator(getShuffleMode());

	                updateRepeatIndicator(getRepeatMode());

			        if (updateService) {
				        audioService.setPlaylist(playlist);
	                    audioService.playerType = 0;
	                }
				}
		        
		        // Progress is hidden even when the manager returned no playlist.
		        hideRefreshProgress();
			}
			else if ("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

    /*
     * Hands the new playlist to the audio service, keeping the track that is
     * currently playing selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// When the service already holds a different list, the new one is handed over only if
    	// isSameAs accepts it. Its current index is then aligned with what the service is playing:
    	// the service's own index if it still points at the current item, otherwise a search by
    	// item and then by url. Example: service item at index 3 found at 5 in the new list gives
    	// 5.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			// prepareComparison is called before the identity comparison.
    			Playlist.prepareComparison();
    			if (!servicePlaylist.isIdenticalTo(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				int trackIndex = servicePlaylist.getCurrentIndex();
    				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						trackIndex = newPlaylist.indexOf(currentItem);
    						if (trackIndex == -1) {
    							trackIndex = newPlaylist.indexOfUrl(currentItem.url);
    						}
    					}
    					else {
    						trackIndex = -1;
    					}
    				}
    				// An index of -1 or out of range leaves the new list's selection unchanged.
    				if (newPlaylist.isValidIndex(trackIndex)) {
    					newPlaylist.setCurrentIndex(trackIndex);
    				}
    			}
    			// The service's playback state is copied onto the new list whenever the service
    			// had a list, so rows show the right state.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 0;
    	}
    }

    /**
     * Each receiver is null while unregistered. onStart creates and registers it, and onStop
     * unregisters it and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set for playlists built from expandable sources. It drives saving in onStop and reloading in
	 * onRestart, and survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Shared by the adapter, the service (after setPlaylist or after adopting the service's
	 * instance) and PlaylistCacheSyncTask, which reads it off the main thread.
	 */
	private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask cacheSyncTask;
	
    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live
     * track, and phone service for ringtones. Each failure shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    			if (item != null) {
    				if (item.trackType.isLive()) {
						final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
    				}
    				else if (!hasPhoneService() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    				else {
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    					intent.putExtra("com.mivorio.dev546104.app960205.SetRingtoneService.RINGTONE_TYPE", type);
    			    	startService(intent);
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			if (toast != null) {
				toast.show();
			}
    	}
    }

	/**
	 * Throws IllegalArgumentException for anything but the three TYPE constants.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		
		switch (type) {
		case TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resourceId);
	}

    private static boolean enabled = true;
    
	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playback state name and current index, in this activity's own preferences. refreshList reads
	 * "listIndex" back. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
    	int index;
    	if (layoutManager != null) {
    		index = layoutManager.findFirstCompletelyVisibleItemPosition();
    	    if (index == -1) {
                index = 0;
            }
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Reads the stored mode, defaulting to OFF. valueOf throws if a stored name is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
    }

    /**
     * Reads the service field once into a local. True only when bound and the service holds a
     * playlist matching this one. The receivers, controls and prev and next buttons all depend on
     * it.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService localService = audioService;
        return (localService != null) &&
                (playlist != null) && playlist.isSameAs(localService.getPlaylist());
    }

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
    }
    
    /**
     * A named preferences file for the modes, separate from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app960205.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored key names. The shuffle key is "PLAYLIST_MODE", and renaming either loses the
     * saved mode.
     */
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * The view is looked up lazily, because onStop clears some view references and the controls
	 * may not be inflated.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * The last text given to the title. It is compared against no_track to decide whether to
	 * overwrite it, and saved across recreation.
	 */
	private String statusText;
	
	/**
	 * Records the text even when the view is missing, so it can be reapplied after restore.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * This builds "title (album, artist, year)" from the non-empty parts and then appends the
     * uri when it is public. For example, title "Song", album "Live", no artist and year "1999"
     * give "Song (Live, 1999)". With an empty title only the uri is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
		// Without an item or with empty title and url, the location stays "", giving listening_to
		// with an empty argument.
		String location = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);
                // Example: artist "A" and year "1999" without an album give "Song (A, 1999)". Only
                // the album alone gives "Song (Live)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                	if (hasAlbum) {
                		title += item.album;
                		if (hasArtist) {
                    		title += ", " + item.artist;
                    		if (hasYear) {
                    			title += ", " + item.year;
                    		}
                		}
                		else if (hasYear) {
                			title += ", " + item.year;
                		}
                	}
                	else if (hasArtist) {
                		title += item.artist;
                		if (hasYear) {
                			title += ", " + item.year;
                		}
                	}
                	else if (hasYear) {
                		title += item.year;
                	}
                    title += ")";
                }

				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				
				location = title;
			}
			else {
				if ((item.url != null) && (item.url.length() > 0)) {
					location = item.url;
				}
			}
		}
    	
        return getString(R.string.listening_to, location);
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it plays this list. Otherwise they just
	 * move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    buildEventName();
                    getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	/**
	 * Entries are added only for a valid position, with the position as item id so the selection
	 * handler can find the track. Track info needs a non-null item, ringtone also needs phone
	 * service, and cancel appears only while the cache service reports the url as queued.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Groups 11, 12, 13 and 19 are handled below; a remote file can be kept for offline play,
			// and its download cancelled while it is queued or running.
			if (item != null && item.isRemote() && !item.trackType.isLive()) {
				menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_GROUP_ID_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete);
				if (cacheService != null && cacheService.isQueued(item.url)) {
					menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
			}
		}
	}

	/**
	 * Items with id -1 go straight to the superclass. Every handled group returns true, even when
	 * a missing playlist or service makes it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.trackType.isLive();
					// Setting pendingItem before showDialog is required, because preparing the
					// progress dialog reads it to start the fetch.
					pendingItem = selected;
					showDialog(DIALOG_PREPARING_TRACK_INFO);
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_RINGTONE:
			if (ringtoneMenuEnabled) {
				// Writing settings is checked first, on API 23 and later, and storage permission
				// second. Either step may defer through the pending fields.
				if (canWriteSettings()) {
					setSoundWithPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, itemId);
				}
				else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, itemId);
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, itemId);
				}
				else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, itemId);
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(CONTEXT_MENU_GROUP_ID_ALARM, itemId);
				}
				else {
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_ALARM, itemId);
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_SHARE:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String trackTitle = describeTrack(selected);
						if (trackTitle.length() == 0) {
							trackTitle = getString(R.string.listening_to, ActivityTitles.getTitle(this, titleResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		// Builds a play intent for the chosen track that carries the playlist id, the manager's
		// action prefix, the title and a PendingIntent to reload the playlist file. It is wrapped
		// in a PendingIntent for the cache service to fire once the download ends. Without a bound
		// cache service, a DOWNLOAD intent with autoplay goes out instead.
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.trackType.isLive()) {
					// Two separate IdGenerator.next() values keep the play and load
					// PendingIntents distinct. For the same service, matching intents with equal
					// request codes would resolve to one PendingIntent.
					int requestCode = IdGenerator.next();
					Playlist list = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.mivorio.dev546104.app960205.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
					if (list != null) {
						playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_ID", list.id);
					}
					playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_MANAGER_PREFIX", Audio521079_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev546104.app960205.extra.TITLE", title);
					}
					Intent loadIntent = Audio521079_PlaylistManager.createLoadIntent(this, "Audio521079_playlist.json");
					playIntent.putExtra("com.mivorio.dev546104.app960205.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A null PendingIntent is treated as failure. A toast is shown and nothing is
					// queued.
					if (pendingPlay == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (cacheService != null) {
						cacheService.queueDownload(selected.url, false, true, pendingPlay);
					}
					else {
						Intent downloadIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", selected.url);
						downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY_INTENT", pendingPlay);
						startService(downloadIntent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.trackType.isLive()) {
					// The bound service is used directly. Otherwise a DOWNLOAD intent without
					// autoplay starts the cache service.
					if (cacheService != null) {
						cacheService.startDownload(selected.url);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", selected.url);
					downloadIntent.putExtra("com.mivorio.dev546104.app960205.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service. Without it nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					cacheService.cancelDownload(selected.url);
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_PLAY_TRACK:
		case CONTEXT_MENU_GROUP_ID_PLAY_CACHED_TRACK:
			playTrack(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			return true;
		case CONTEXT_MENU_GROUP_ID_PAUSE:
			// Pause and stop act only on the row that is the current track of the list the service
			// is playing, and turn auto-start off first.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_RESET_POSITION:
			// For the current track the player seeks to 0 and the saved progress is cleared. For
			// any other row only the saved progress is cleared, which needs the cache service.
			// Rows are redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.urlAt(itemId), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.urlAt(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case CONTEXT_MENU_GROUP_ID_DELETE_CACHE:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					if (cacheService != null) {
						cacheService.deleteCached(selected.url);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev546104.app960205.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev546104.app960205.extra.FROM_URI", selected.url);
					startService(deleteIntent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and commits the
     * mode to preferences. getRepeatMode reads the preferences, so the menu and later playlists
     * see it. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        AudioService localService = audioService;
    	if (localService != null) {
    		localService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * color. OFF shows the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (iv != null) {
            int resourceId = R.drawable.ic_repeat_black_24dp;
            int color = accentColor;
            
            switch (repeatMode) {
            case ONE_TRACK:
                resourceId = R.drawable.ic_repeat_one_black_24dp;
                color = primaryColor;
            	break;
            case ALL_TRACKS:
                resourceId = R.drawable.ic_repeat_black_24dp;
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            case OFF:
                resourceId = R.drawable.ic_repeat_black_24dp;
            	break;
            }
            
        	iv.setImageDrawable(getResources().getDrawable(resourceId));
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * A single Toast is reused, so rapid taps replace its text rather than queueing several
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The local list is reshuffled when shuffle turns on. The service's list gets the mode too,
     * but is reshuffled only when it lacks the local list's order or there is no local list, so a
     * list already in that order is not shuffled a second time. The mode is then committed to
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode type, String statusMessage) {
        if (playlist != null) {
        	playlist.shuffleMode = type;
            if (type == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = type;
            if ((type == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(type);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, type.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Shuffle on uses the primary color. Off, or any other value, resets the icon and uses the
     * accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode type) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (iv != null) {
            int color;
            
            switch (type) {
            case SHUFFLE:
                color = primaryColor;
                break;
            case SEQUENTIAL:
            default:
            	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            }
            
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Created with the activity on the main thread, so posted work runs there. Task callbacks use
     * it to show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The manager saves whatever playlist is registered as current, so it is set before the SAVE
     * request.
     */
    private void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev546104.app960205.Audio521079.PlaylistManager.action.SAVE", null, this, Audio521079_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960205.PlaylistManager.extra.FILENAME", "Audio521079_playlist.json");
		Audio521079_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is reported and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean isPlaying = false;
    	if (playing) {
    		isPlaying = isPlayingCurrentPlaylist();
    	}
    	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
            if (isPlaying) {
    			playButton.setVisibility(View.GONE);
            }
            else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (isPlaying) {
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else {
    			pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Re-looked up in updateControls and the stopped state, and nulled in onStop.
     */
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
    
	/**
	 * Only user drags act. Seeking is sent only while the service plays this list, but the time
	 * label follows the thumb either way.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
	        if (fromUser && (audioService != null)) {
	        	if (isPlayingCurrentPlaylist()) {
	        		audioService.seekTo(progress);
	        	}
	            setCurrentTime(TimeFormat.format(progress));
	        }
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	}

	/**
	 * Does nothing until the time view has been looked up.
	 */
	private void stopTitleBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service is bound and playing this playlist. A state
	 * change updates the buttons, blinking, seek bar and title for that state, then redraws every
	 * row so their playback marks follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev546104.app960205.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app960205.extra.PLAYER_TYPE", 0);
				
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				
	        	switch (newState) {
				case Playing:
			        updateControls();
			        updatePlayPauseButtons(true);
			        stopTitleBlink();
					break;
				// Preparing a new track resets the seek bar and time, and shows the service's
				// now-playing text.
				case Preparing:
		        	if (audioService != null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Paused:
	    			updatePlayPauseButtons(false);
	    			if (blinker != null) {
	    				blinker.start();
	    			}
	    			break;
				case Stopped:
		        	if (seekBar == null) {
		        		seekBar = (SeekBar) findViewById(R.id.seekbar);
		        	}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
		        	updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop the title is cleared, unless it already shows the no_track string.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
	        	
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }

				return;
			}
			else if ("com.mivorio.dev546104.app960205.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped until the seek bar is known.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev546104.app960205.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev546104.app960205.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text arriving while stopped clears the
				// title instead, unless the title already shows no_track.
				if ((newTitle == null) || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
				
				setTrackTitle(newTitle);
			}
			else if ("com.mivorio.dev546104.app960205.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app960205.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A null message is ignored.
				String newTitle = intent.getStringExtra("com.mivorio.dev546104.app960205.extra.ERROR_MESSAGE");
				if (newTitle != null) {
					setTrackTitle(newTitle);
				}
			}
		}
	}

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * On connect, the service instance is taken from the binder's reference and the controls are
	 * refreshed. The playlists are reconciled: an empty service gets this list, and a matching one
	 * is adopted so activity, adapter and service share one object. Then a pending auto-play or
	 * refresh starts playback.
	 */
	private class AudioServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

		    serviceBound = true;
			updateControls();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
		    if ((playlist != null) && (audioService != null)) {
		    	Playlist servicePlaylist = audioService.getPlaylist();
		    	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
		    	    audioService.setPlaylist(playlist);
		            audioService.playerType = 0;
		            audioService.setAutoStart(false);
		    	}
		    	else if (playlist.isSameAs(servicePlaylist)) {
		    		playlist = servicePlaylist;
		            audioService.playerType = 0;
		            audioService.setAutoStart(false);
		            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.setPlaylist(servicePlaylist);
		            }
		    	}
		    
		        // Auto-play is consumed here when the playlist was ready before the service
		        // connected. refreshList handles the opposite order.
		        if (autoPlayTrack >= 0) {
		    	    playTrack(autoPlayTrack);
		            autoPlayTrack = -1;
		            refreshPending = false;
		        }
		        else if (refreshPending) {
		    	    playTrack(0);
		            refreshPending = false;
		        }
		    }
		    
		    updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. The audioService field keeps its last instance until
			// onDestroy.
			serviceBound = false;
		}
	}

    private AudioServiceConnection playerConnection = new AudioServiceConnection();
	
	/**
	 * On connect, switchCurrentFile selects "audio_cache.dat" and then mergeAndDelete is called
	 * with this activity's own cache file name, in that order. A cache sync pass then aligns the
	 * rows.
	 */
	private class AudioCacheConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		    cacheBound = true;

			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio521079_cache.dat");
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio521079.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
	        cacheHelper = null;
		}
	}

    private AudioCacheConnection cacheConnection = new AudioCacheConnection();
    
    /**
     * Runs about once a second while the service is playing, rescheduling itself through the seek
     * bar. It stops once playback stops or the seek bar or service is gone. A position of -1 is
     * passed to setProgress, which clamps it to the minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
        			final int pos = audioService.getPosition();
        			if (pos != -1) {
	        			seekBar.setProgress(pos);
	        			setCurrentTime(TimeFormat.format(pos));
        			}
        			else {
    					seekBar.setProgress(pos);
    					setCurrentTime("0:00");
        			}

        			if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressUpdater, 1000);
        			}
        		}
        	}
    	}
    };

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not start progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set in onCreateOptionsMenu. It is null when the refresh item was removed or the menu has not
     * been created.
     */
    private MenuItem refreshItem;

    /**
     * Re-looks up the seek bar each call. Without a service on this playlist, the controls go to a
     * disabled no-track state. Otherwise the maximum, position, total time and title come from the
     * service, the progress loop starts if playing, and a fresh change listener is attached.
     */
    private void updateControls() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if ((audioService == null) || !isPlayingCurrentPlaylist()) {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			updatePlayPauseButtons(false);
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			stopTitleBlink();

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
    		}
    		else {
    			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    				seekBar.setMax(audioService.getDuration());

	                // The title is taken from the service only when none is shown yet or it shows
	                // no_track, so a title set by broadcasts is kept.
	                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle(audioService.getNowPlayingText());
	                }
	                
	                int pos = audioService.getPosition();
	                if (pos != -1) {
	                    seekBar.setProgress(pos);
	        			setCurrentTime(TimeFormat.format(pos));
	                }
	                else {
	                    seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	                }
	                
	                pos = audioService.getDuration();
	                if (pos != -1) {
						setTotalTime(TimeFormat.format(pos));
	                }
	                else {
						setTotalTime("0:00");
	                }
	                
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, 1000);
	                }
    			}
    			else {
    				seekBar.setProgress(0);
    			}
    			
            	seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
    		}
		}
    }

	/**
	 * Cancels any info fetch and drops the pending item and service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
	    if (infoTask != null) {
	    	infoTask.cancel(true);
	    	infoTask = null;
	    }

	    pendingItem = null;
	    audioService = null;
	    
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds both services, unregisters all receivers and clears cached views, so
	 * the next onStart rebuilds everything.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio521079_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
	    }
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Reset with serviceBound, so the next onStart binds again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		 
		titleView = null;
		seekBar = null;
		
        hideRefreshProgress();
	}

	/**
	 * For expandable playlists, an EXPANDED status from the manager triggers a fresh expansion.
	 * SAVED reloads the file with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio521079_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1440*60000L);
			}
		}
	}

	/**
	 * List position and playback state are saved on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
    /**
     * Selects the track, then resolves it through the adapter, so nothing plays without an adapter
     * or item. With a service, it hands over the playlist, turns auto-start off and sends PLAY
     * with the index. If not bound yet, it binds with that same intent. Otherwise it refreshes the
     * controls.
     */
    private void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
    	if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 0;
            	audioService.setAutoStart(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app960205.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                
                // Cleared so the title view is looked up again, and updateControls takes the new
                // track's title.
                titleView = null;
                
                if (!serviceBound) {
                	bindRequested = true;
            		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
            		updateControls();
        	    }
            }
    	}
    }

	/**
	 * Negative ids such as -1 are ignored.
	 */
	@Override
	public void onItemClick(int id) {
		if (id < 0) {
			return;
		}
		
		playTrack(id);
		
	    buildEventName();
	    
	    getActivityTitleForAnalytics();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True only with a bound cache service and a non-empty path that exists on storage.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/*
	 * Brings the cache states of the playlist's tracks in line with the files
	 * on storage and the player's current state.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio521079 activity;

		/**
		 * With a bound player, tracked entries get their downloaded flag matched to the file on
		 * storage, queued ones are restarted if auto-download is on, and stale playing or
		 * streaming states become STOPPED. The current track gets PLAYING, STREAMING or PAUSED.
		 * Without a player, only the downloaded flag is matched. The loops stop early when
		 * cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean storageReady = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrentTrack = track.matches(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Flagged as downloaded, but storage is unavailable or the file is
								// gone, so the flag is cleared.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are requested again only with auto-download on, and
								// never for a live stream or a track that is not cacheable.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.trackType.isLive()) {
										activity.cacheService.startDownload(track.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentList && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps
									// whatever state the checks above left.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
