/*
 * Shows one playlist of audio tracks in a RecyclerView, plays them through a bound AudioService
 * and keeps each track's download state in line with a bound AudioCacheService. The tracks come
 * either straight from four resource string arrays or, when Playlist.isExpandable says so, from
 * Audio612073_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds both services
 * and registers three receivers, onStop saves an expandable playlist, unbinds and unregisters
 * them, and the player connection reconciles the activity's playlist with the one the service
 * already holds. Shuffle and repeat modes are kept in shared preferences and pushed into both
 * playlists. Menu entries become service intents, a metadata fetch that ends in a track info
 * dialog, or a tone request gated by the write-settings and storage permissions.
 */
package com.allevan.music.burnaboy;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

// This template is used to list audio streams, such as own podcast episodes,
// radio stations or stories.
public class Audio612073 extends AndromoActivity 
		implements PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it, with the "material" argument, whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = 
			new AndromoActivity.NavigationHelper();
	
	// ID constants
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_RINGTONE = 1;
    /**
     * The three storage request codes (1 to 3, the first one just above) also pick the tone kind:
     * setToneWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types, and pendingRequestCode holds one of them while a prompt is
     * open.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored tone request once writing is allowed.
     */
    private static final int REQUEST_SYSTEM_PREFERENCES = 50;
    
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as group
     * and the track position as item id, so onContextItemSelected switches on getGroupId and reads
     * the position back from getItemId. They share values with the request codes above but never
     * meet them, as each set goes through a different callback.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE_ITEM = 4;
    private static final int CONTEXT_GET_TRACK_INFO = 6;

    /**
     * onContextItemSelected also handles groups 11 to 19; the item menu built in this class adds
     * only the groups above.
     */
    private static final int CONTEXT_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_CANCEL_CACHE = 13;
    private static final int CONTEXT_PLAY_SELECTED_ITEM = 14;
    private static final int CONTEXT_PLAYLIST_ITEM_SELECTED = 15;
    private static final int CONTEXT_PAUSE_ITEM = 16;
    private static final int CONTEXT_STOP_ITEM = 17;
    private static final int CONTEXT_REMOVE_ITEM_FROM_CACHE = 18;
    private static final int CONTEXT_DELETE_ITEM_FILE = 19;

	// Dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs: showDialog creates each once through onCreateDialog and runs
	 * onPrepareDialog on every show, and the waiting dialog's prepare step is what starts a
	 * metadata fetch.
	 */
	static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    
    // Theme
    private int activeColor = -536870913;
    /**
     * Both colors are overwritten by applyToolbarColors at the end of onCreate; these starting
     * values hold only until then.
     */
    private int inactiveColor = -536870913;
    /**
     * Last swatch color from onToolbarSwatchReady, painted on the music controls background.
     */
    private int toolbarColor;
    
    /**
     * Created in onCreate, before onStart uses it to register the receivers, so every broadcast
     * handled here is app-local.
     */
    private LocalBroadcastManager broadcastManager;
    
    // ID
    int activityIndex = -1;
    
    // Need to know status in order to retain info across onStop() - onStart()
    private boolean serviceBinding = false;
    /**
     * serviceBinding turns true as soon as bindService is called, so a second onStart before the
     * connection arrives doesn't bind again; onStop clears both flags only when serviceBound is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * True between the cache connection and onStop or a disconnect; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and set
     * back to null when onStop unregisters it, so registration and unregistration pair up.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Taken from the binder in onServiceConnected; null before that and after onDestroy, so
     * callers must check it for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives; while it is null, download and delete requests are
     * sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private InfoLoader infoLoader;
    
    // Playlist
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager rather than the resource arrays; then
     * onStop saves it to file and onRestart reloads or expands it. It is saved with the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Used for scrolling to the current track and for saving and restoring the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private boolean retainingConfig;
    
    // Requests
    private int pendingRequestCode = -1;
    /**
     * pendingRingtoneType holds the playlist position of the chosen track, not a RingtoneManager
     * type; together with pendingRequestCode it carries a tone request across a permission prompt
     * or the settings screen, and -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    
    // UI layouts
    private View trackInfoView;
    
    // State variables
    boolean showingTrackInfo;
    /**
     * refreshNeeded decides whether the options menu keeps its refresh item; progressPending
     * remembers that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int initialRotation = -1;
    
    // Android widgets
    private MenuItem refreshMenuItem;
    
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing; it is saved and
     * restored so the title survives recreation, and refreshPlayerUi checks it to decide whether
     * to overwrite the title.
     */
    private String statusText;
    
    // Track info fetcher
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled and cleared when the waiting dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result is shown.
     */
    MetadataTask metadataTask;
    /**
     * Compared by hasNewBadHtml so a live stream's metadata is fetched again only for a different
     * uri; saved and restored with the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    /**
     * Text shown by the track info dialog. fillTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and onSaveInstanceState writes them out so the dialog shows the
     * same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Views of the music controls, looked up lazily by the setters below when null. onStop nulls
     * titleView and seekBar so the next use finds them again, and playTrackAt nulls titleView to
     * make refreshPlayerUi rewrite the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView totalTimeView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	
	/**
	 * Started by the cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;	// Cache checking
	
	// UI feedback
	private Toast toast = null;
	/**
	 * Switches for the item context menu; the tone and share handlers in onContextItemSelected
	 * check their switch again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuItemVisible = true;
	/**
	 * Visibility to apply on the next blink tick.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * run on the UI thread, where dialogs may be shown.
	 */
	private final Handler uiHandler = new Handler();
	
	// Audio service connection
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Reads the service from the binder, redraws the controls and starts the pause blink when
		// the service holds this playlist paused. It then reconciles playlists and finally serves
		// a pending auto play request, which had to wait for the service.
		@Override
	    public final void onServiceConnected(ComponentName name, IBinder binder) {
	    	// Get the service
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startStatusBlink();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object means both sides share one playlist, so index
					// changes made by the service show in this list without copying.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Only a service with no playlist or an empty one takes this screen's list; a
					// service holding another non-empty list keeps it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over autoPlayPending, which
				// starts at track 0; both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			updateModeIcons();
	    }

		@Override
	    public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
	    }
	};
	
	// Audio cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at the shared "audio_cache.dat" index, merges this activity's
		// own index file into it, then starts a CacheSyncTask to line the cache entries up with
		// the files on disk and the player.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Get the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			// Switch the service to the shared cache file
			String cacheFile = "audio_cache.dat";
			if (cacheFile.length() > 0) {
				// Example: with the service on "old.dat", old.dat is saved and the shared file
				// opened with false; with a cache but an empty name, switchCache gets true; with
				// no cache at all it gets false; already on "audio_cache.dat", nothing happens.
				if (audioCacheService.currentCache != null) {
					if (!cacheFile.equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.switchCache(cacheFile, true);
						} else {
							// The old index is saved before the shared file is opened. switchCache
							// gets true only when the service has an index but no filename yet.
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.switchCache(cacheFile, false);
						}
					}
				} else {
					audioCacheService.switchCache(cacheFile, false);
				}
			}
			
			// Merge the activity's own cache file into the shared one
			String activityCacheFile = "Audio612073_cache.dat";
			// The merge runs only while the activity's file still exists and isn't itself the open
			// cache; the MERGE_AND_DELETE extra is set on the AudioCacheLoader intent.
			if (activityCacheFile.length() > 0
					&& !AudioCacheService.isNotFound(audioCacheService, activityCacheFile)
					&& !activityCacheFile.equals(audioCacheService.currentFilename)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, activityCacheFile);
				intent.putExtra("com.example.music.burnaboy.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			
			// Reconcile the cache flags and statuses with the files and the player
			cacheSyncTask = new CacheSyncTask();
			// host must be set before execute, because doInBackground reads the playlist and both
			// services through it on a worker thread.
			cacheSyncTask.host = Audio612073.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// infoLoader is dropped together with the binding.
			cacheBound = false;
			infoLoader = null;
		}
	};
	
	// Status text blinker
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs on each BlinkTimer tick and flips the current time view, so two ticks give one
		// hidden and one shown phase; the flag keeps its value while the view is missing.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	
	////////////////////////////////////////////////////////////////////////////
	// For PlaylistAdapter.ItemClickListener
	////////////////////////////////////////////////////////////////////////////
	
	/*
	 * A regular view in the adapter has been clicked.
	 * Let the user play the chosen track.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// For PlaylistAdapter.ContextMenuListener
	////////////////////////////////////////////////////////////////////////////
	
	/*
	 * A regular view in the adapter has been long-clicked.
	 * Show the context menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu, since each entry carries the position as its
		// item id.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		
		// Create the context menu header
		if (item != null) {
			// The track info entry needs an item to fetch metadata for, so it appears only with a
			// title header.
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Create selectable context menu entries
		if (ringtoneMenuEnabled && hasTelephony()) {
			// Shown only when hasTelephony reports a phone radio or cannot tell.
			menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/*
	 * A context menu item or submenu entry has been selected.
	 * Perform the action associated with selected item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true for every group handled here, even when its action is skipped; unknown
		// groups and an item id of -1 go to the base class.
		boolean commandSucceeded = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_SET_RINGTONE:
					if (!ringtoneMenuEnabled) {
						break;
					}
					// Two gates in order: the system write-settings permission first, which
					// requestWriteSettingsPermission asks for through the settings screen, then
					// the storage runtime permission inside setToneWithPermission; both store the
					// request so it resumes after the prompt.
					if (canWriteSettings()) {
						setToneWithPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_RINGTONE, position);
					}
					break;
				case CONTEXT_SET_NOTIFICATION:
					if (!notificationMenuEnabled) {
						break;
					}
					if (canWriteSettings()) {
						setToneWithPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_NOTIFICATION, position);
					}
					break;
				case CONTEXT_SET_ALARM:
					if (!alarmMenuEnabled) {
						break;
					}
					if (canWriteSettings()) {
						setToneWithPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_ALARM, position);
					}
					break;
				case CONTEXT_SHARE_ITEM: {
					if (!shareMenuEnabled) {
						break;
					}
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						
						if (selectedItem != null) {
							// describeTrack wraps the title, details and web uri in the
							// listening_to text.
							String link = describeTrack(selectedItem);
							if (link.length() == 0) {
								link = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, link);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					break;
				}
				// pendingItem must be set before showDialog, because onPrepareDialog for the
				// waiting dialog reads it to pick and start the metadata task.
				case CONTEXT_GET_TRACK_INFO: {
					if (playlist == null) {
						break;
					}
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
					break;
				}
				case CONTEXT_PLAY_FROM_CACHE: {
					if (playlist == null) {
						break;
					}
					AudioItem selectedItem = playlist.getItem(position);
					// Only remote, non-live tracks can be cached and played from the cache.
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						// Create request code
						int requestCode = IdGenerator.next();
						// The play intent names this playlist and track and is wrapped in a
						// PendingIntent handed to the download as its auto play intent, together
						// with a nested PendingIntent that loads "Audio612073_playlist.json"
						// through the playlist manager.
						String title = selectedItem.title;
						// Create audio intent
						Intent audioIntent = new Intent("com.allevan.music.burnaboy.audio.action.PLAY", 
								null, this, AudioService.class);
						audioIntent.putExtra("com.allevan.music.burnaboy.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.allevan.music.burnaboy.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioIntent.putExtra("com.allevan.music.burnaboy.extra.PLAYLIST_ID", 
									playlist.playlistId);
						}
						audioIntent.putExtra("com.allevan.music.burnaboy.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio612073_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.allevan.music.burnaboy.extra.TITLE", title);
						}
						// Create playlist load intent
						Intent playlistIntent = 
								Audio612073_PlaylistManager.createLoadIntent(this, "Audio612073_playlist.json");
						// Add playlist load intent to audio intent
						audioIntent.putExtra("com.allevan.music.burnaboy.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						// Get audio intent 
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, 
								audioIntent, 0);
						// Each PendingIntent gets a fresh IdGenerator request code; with flags 0
						// an equal intent under the same code would return the existing
						// PendingIntent, so distinct codes keep earlier requests apart.
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise an
							// ACTION_DOWNLOAD intent carrying the same uri, auto play flag and
							// PendingIntent starts it.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, 
										autoPlayIntent);
							} else {
								Intent cacheIntent = 
										new Intent(AudioCacheService.ACTION_DOWNLOAD, 
												null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, 
										selectedItem.uri);
								cacheIntent.putExtra("com.example.music.burnaboy.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.music.burnaboy.extra.AUTOPLAY_INTENT", 
										autoPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case CONTEXT_DOWNLOAD_ITEM: {
					if (playlist == null) {
						break;
					}
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						// Same split as above without auto play: a direct call when bound, an
						// ACTION_DOWNLOAD intent with AUTOPLAY false otherwise.
						if (audioCacheService == null) {
							Intent cacheIntent = 
								new Intent(AudioCacheService.ACTION_DOWNLOAD, 
										null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, 
									selectedItem.uri);
							cacheIntent.putExtra("com.example.music.burnaboy.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.download(selectedItem.uri);
						}
					}
					break;
				}
				case CONTEXT_CANCEL_CACHE: {
					// Needs the bound cache service, since the status check reads its current
					// cache.
					if (playlist == null || audioCacheService == null) {
						break;
					}
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String uri = selectedItem.uri;
						if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = audioCacheService.currentCache.getStatus(uri);
							// Only queued or running downloads can be cancelled
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								// The cancel goes to FileDownloader with the uri, the current time
								// and the cache file name, started through the cache service's
								// application context.
								Intent cancelIntent = 
									new Intent("com.example.music.burnaboy.FileDownloader.action.CANCEL", 
											null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
								cancelIntent.putExtra("com.example.music.burnaboy.extra.TIMESTAMP", 
										System.currentTimeMillis());
								cancelIntent.putExtra("com.example.music.burnaboy.extra.AUDIO_CACHE_FILENAME", 
										audioCacheService.currentFilename);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
					break;
				}
				// Both groups simply select and play the track.
				case CONTEXT_PLAYLIST_ITEM_SELECTED:
				case CONTEXT_PLAY_SELECTED_ITEM:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_PAUSE_ITEM:
					// Pause and stop act only when the service holds this playlist and the chosen
					// position is its current track, so a long-press on another row can't
					// interrupt what is playing.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) 
							&& playlist.isCurrent(position)) {
			    		audioService.startPosition = 0;
			    		audioService.setAutoPlay(false);
			    		startService(new Intent(audioService.getPauseAction(), null, this, 
			    				audioService.getClass()));
					}
					break;
				case CONTEXT_STOP_ITEM:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) 
							&& playlist.isCurrent(position)) {
			    		audioService.startPosition = 0;
			    		audioService.setAutoPlay(false);
			    		startService(new Intent(audioService.getStopAction(), null, this, 
			    				audioService.getClass()));
					}
					break;
				case CONTEXT_REMOVE_ITEM_FROM_CACHE: {
					// For the playing track the service first seeks to 0 with auto play off, then
					// the cache entry goes; any other track is deleted only through a bound cache
					// service. ok marks that something changed so the list redraws.
					boolean ok = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) 
								&& playlist.isCurrent(position)) {

				    		audioService.startPosition = 0;
				    		audioService.setAutoPlay(false);
				    		audioService.seekTo(0);
				    		if (audioCacheService != null) {	// This method triggers file delete
				    			// from cache and from file system
					    		audioCacheService.deleteItem(playlist.getCacheKey(position));
				    		}
				    		ok = true;
						} else if (audioCacheService != null) {
							// Deletes by the playlist's cache key, while the file delete action
							// below uses the item uri.
							audioCacheService.deleteItem(playlist.getCacheKey(position));
							ok = true;
						}
						if (ok) {
							RecyclerView.Adapter adapter = 
									playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case CONTEXT_DELETE_ITEM_FILE: {
					if (playlist == null) {
						break;
					}
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Unbound, the delete goes out as an ACTION_DELETE intent with the uri;
						// bound, it is a direct call.
						if (audioCacheService == null) {
							Intent cacheIntent = 
								new Intent(AudioCacheService.ACTION_DELETE, 
										null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, 
									selectedItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteItem(selectedItem.uri);
						}
					}
					break;
				}
				default:
					commandSucceeded = super.onContextItemSelected(item);
					break;
			}
		} else {	// InvalidPosition
			// Item id -1 carries no track position.
			commandSucceeded = super.onContextItemSelected(item);
		}
		return commandSucceeded;
	}
	
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
		Resources res = getResources();
	    return res.getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// A visible share item is pinned to the toolbar with its own icon; otherwise it is
		// removed.
		if (shareMenuItemVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Refresh stays only for expandable playlists. Its MenuItem is kept for showRefreshAction,
		// and a spinner requested earlier is shown now that the item exists; otherwise the field
		// is nulled so later calls only record progressPending.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the broadcast manager must exist before onStart registers receivers, and
		// the controls and RecyclerView must be in place before the playlist is built and shown.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set title
		setToolbarTitle(R.string.Audio612073_activity_title);
		
		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the music controls into the stub; with an inflated id of NO_ID the inflated
		// view keeps the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Bind control buttons
		if (playButton == null) {
			// All six control buttons route to onClick in this class; buttons missing from the
			// layout are skipped.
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
		
		// Initialize playlist layouts
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        
        // This is used for performance optimization
        playlistView.setHasFixedSize(true);
        
    	// Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
		// activityIndex feeds ActivityTitles.getTitle in the share fallbacks; it is looked up only
		// while still -1.
		if (activityIndex == -1) {
	    	Resources res = getResources();
	    	String[] classNamesArray = res.getStringArray(R.array.activity_000_classes);
	    	String className = getClass().getName();
	    	String canonicalName = getPackageName() + ".";
	    	// This matches the full class name against package name + "." + entry. For example,
	    	// entry "Audio612073" matches "com.allevan.music.burnaboy.Audio612073". With no
	    	// match, activityIndex stays -1. getPackageName() returns the application id, so a
	    	// match needs it to equal the Java package.
	    	for (int i = 0, j = classNamesArray.length; i < j; ++i) {
	    		if (className.equals(canonicalName + classNamesArray[i])) {
	    			activityIndex = i;
	    			break;
	    		}
	    	}
		}
        
		// showingInfo becomes true when the info dialog was showing or a metadata fetch was
		// pending; either case makes the playlist load below use a max age of 0.
		boolean showingInfo;
        if (savedInstanceState != null) {
        	showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = showingInfo;
    		// Every key read here matches one written in onSaveInstanceState, including
    		// "LastBad7Html"; renaming a key on one side silently loses that value.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null) {
    			showingInfo = true;
    		}
          	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          	statusText = savedInstanceState.getString("StatusText");
    		// A restored title goes on screen at once, before any service connects;
    		// refreshPlayerUi keeps it while no service is present.
    		if (statusText != null) {
				setTrackTitle(statusText);
    		}
          	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
          	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	showingInfo = false;
        }
        
        // Get track to activate
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
		/*
		 * Initialize playlist content only when no playlist manager request is pending.
		 */
    	if (!Audio612073_PlaylistManager.isLoadingOrExpanding(this)) {
    		// isExpandable decides the source: the playlist manager for expandable playlists, the
    		// four resource arrays otherwise.
    		playlistExpandable = Playlist.isExpandable(this);

    		if (playlistExpandable) {
    			refreshNeeded = true;
    			// On a normal start maxAge is the manager's default of 24 hours. It is 0 when the
    			// track info dialog was showing or a metadata fetch was pending at recreation.
    			loadPlaylist(!showingTrackInfo && !showingInfo
    					? Audio612073_PlaylistManager.LOAD_STALE_TIME_DEFAULT : 0L);
    		} else {
    			// Create new set from XML array of resources
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	// Same name as the template in expandPlaylist, and the four arrays below are the
	        	// ones expandPlaylist passes to the manager by resource id.
	        	expander.name = "Audio612073/playlist_0";
	        	expander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
	        	
	    		Resources res = getResources();
	    	    expander.setTracks(res.getStringArray(R.array.Audio612073_track_files),
	    	    		res.getStringArray(R.array.Audio612073_track_titles),
	    	    		res.getStringArray(R.array.Audio612073_track_descriptions),
	    	    		res.getStringArray(R.array.Audio612073_track_types));
        	    
        	    expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        	    // Modes come from the saved preferences first, so the user's last choice survives
        	    // a rebuild.
        	    expander.shuffleMode = currentShuffleMode();
        	    expander.repeatMode = currentRepeatMode();
        	    expander.activityClassName = getClass().getName();
        	    
        	    // The built object is what onServiceConnected later hands to or matches against
        	    // the service.
        	    playlist = expander.build();
        	    
    			// Installs the adapter, restores the scroll position and serves any auto play
    			// track.
    			refreshPlaylistView();
    		}
    		
    	// Restore creation that originates from manager
    	} else {		
    		// The manager is still loading or expanding, so the playlist will arrive by broadcast;
    		// only a fresh start recomputes the flags, a recreation keeps the restored ones, and a
    		// running expand shows the spinner again.
    		if (savedInstanceState == null) {
    			playlistExpandable = refreshNeeded = Playlist.isExpandable(this);
        	}
    		if (Audio612073_PlaylistManager.isExpanding(this)) {
	        	showRefreshAction();
    		}
    	}
    	
		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout container = 
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, container);

	    Display display = 
	    		((WindowManager) getSystemService(WINDOW_SERVICE)).
	    			getDefaultDisplay();
	    if (display != null) {
	        initialRotation = display.getRotation();
	    }
		
	    applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Repeats the ad load from onCreate into the same container.
		super.onDelayedAdLoad();
		
		LinearLayout container = 
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, container);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each id is created once here and cached until removeDialog. The info
		// dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
		// read it; closing it either way clears showingTrackInfo so it isn't restored as showing.
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, 
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
				            public final void onClick(DialogInterface dialog, int which) {
				            	showingTrackInfo = false;
				            }
				        }
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					);
				dialog = builder.create();
				break;
			}
			case DIALOG_WAIT_FOR_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
			            public final void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch and removes the dialog so a later request
							// builds a fresh one; with no task running, the cancel only closes it.
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							}
			            }
			        }
				);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call: for the info dialog it copies the trackInfo fields into
		// the views, for the waiting dialog it starts the fetch.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections below, artist, album, year, shoutcast and description,
				// shows its heading, divider and text only for non-empty text and hides all three
				// otherwise; since fillTrackInfo sets artist, album and year to "", those three
				// show only when restored state holds text.
				if (showingTrackInfo && trackInfoView != null) {
		        	TextView titleTextview = (TextView) trackInfoView.findViewById(R.id.title_text);
		        	if (titleTextview != null) {
		        		// An empty or missing title falls back to the track_has_no_title text.
		        		titleTextview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		        	}
		        	
		        	// Compose artist entry
		        	View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
		        	TextView artistTextview = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			        	if (artistHeader != null) {
			        		artistHeader.setVisibility(View.VISIBLE);
			        	}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
			        	if (artistTextview != null) {
			        		artistTextview.setText(trackInfoArtist);
			        		artistTextview.setVisibility(View.VISIBLE);
			        	}
		        	} else {
			        	if (artistHeader != null) {
			        		artistHeader.setVisibility(View.GONE);
			        	}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
			        	if (artistTextview != null) {
			        		artistTextview.setVisibility(View.GONE);
			        	}
		        	}
		        	
		        	// Compose album entry
		        	View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
		        	TextView albumTextview = (TextView) trackInfoView.findViewById(R.id.album_text);
		        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			        	if (albumHeader != null) {
			        		albumHeader.setVisibility(View.VISIBLE);
			        	}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
			        	if (albumTextview != null) {
			        		albumTextview.setText(trackInfoAlbum);
			        		albumTextview.setVisibility(View.VISIBLE);
			        	}
		        	} else {
			        	if (albumHeader != null) {
			        		albumHeader.setVisibility(View.GONE);
			        	}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
			        	if (albumTextview != null) {
			        		albumTextview.setVisibility(View.GONE);
			        	}
		        	}
		        	
		        	// Compose year entry
		        	View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
		        	TextView yearTextview = (TextView) trackInfoView.findViewById(R.id.year_text);
		        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
			        	if (yearHeader != null) {
			        		yearHeader.setVisibility(View.VISIBLE);
			        	}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
			        	if (yearTextview != null) {
				        	yearTextview.setText(trackInfoYear);
				        	yearTextview.setVisibility(View.VISIBLE);
			        	}
		        	} else {
			        	if (yearHeader != null) {
			        		yearHeader.setVisibility(View.GONE);
			        	}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
			        	if (yearTextview != null) {
			        		yearTextview.setVisibility(View.GONE);
			        	}
		        	}
					
		        	// Compose shoutcast entry
		        	View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
		        	TextView shoutcastTextview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			        	if (shoutcastHeader != null) {
			        		shoutcastHeader.setVisibility(View.VISIBLE);
			        	}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
			        	if (shoutcastTextview != null) {
			        		shoutcastTextview.setText(trackInfoShoutcast);
			        		shoutcastTextview.setVisibility(View.VISIBLE);
			        	}
		        	} else {
			        	if (shoutcastHeader != null) {
			        		shoutcastHeader.setVisibility(View.GONE);
			        	}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
			        	if (shoutcastTextview != null) {
			        		shoutcastTextview.setVisibility(View.GONE);
			        	}
		        	}
		        	
		        	// Compose description entry
		        	View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
		        	TextView descriptionTextview = 
		        			(TextView) trackInfoView.findViewById(R.id.description_text);
		        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			        	if (descriptionHeader != null) {
			        		descriptionHeader.setVisibility(View.VISIBLE);
			        	}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
			        	if (descriptionTextview != null) {
			        		descriptionTextview.setText(trackInfoDescription);
			        		descriptionTextview.setVisibility(View.VISIBLE);
			        		final ScrollView scrollview = 
			        				(ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        		if (scrollview != null) {
				        	    // The scroll is posted so it runs after the dialog has laid out
				        	    // the text; scrolling before layout would have no height to scroll
				        	    // within.
				        	    scrollview.post(new Runnable() { 
				        	    	@Override
				        	        public final void run() { 
				        	        	scrollview.scrollTo(0, trackInfoScrollY); 
				        	        } 
				        	    });  
			        		}
			        	}
		        	} else {
			        	if (descriptionHeader != null) {
			        		descriptionHeader.setVisibility(View.GONE);
			        	}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
			        	if (descriptionTextview != null) {
			        		descriptionTextview.setVisibility(View.GONE);
			        	}
		        	}
				}
				break;
			case DIALOG_WAIT_FOR_TRACK_INFO: {
				// Picks the fetch by track kind: a live stream gets a MetadataFetchTask only when
				// its uri differs from lastBadHtml and otherwise shows empty metadata at once; an
				// asset gets an AssetMetadataTask on a file descriptor; anything else gets a
				// FileMetadataTask on its uri. Every branch returns, so only a null pendingItem
				// reaches the toast below.
				final AudioItem trackToCheck = pendingItem;
				if (trackToCheck != null) {
					if (trackToCheck.type.isLiveStream()) {
						if (hasNewBadHtml(trackToCheck.uri)) {
							pendingItem = trackToCheck;
							MetadataFetchTask fetchTask = 
									new MetadataFetchTask(new TrackMetadataCallback(this, trackToCheck));
							metadataTask = fetchTask;
							fetchTask.execute(new String[] { trackToCheck.uri });
							return;
						}
						showTrackInfo(trackToCheck, TrackMetadata.empty());
						return;
					}
					pendingItem = trackToCheck;
					MetadataTask.Listener checker = 
							new MetadataTask.Listener() {
								@Override
								public void onTaskCompleted(AudioItem audioItem,
										TrackMetadata metadata) {
									showTrackInfo(trackToCheck, metadata);
								}
							};
					if (trackToCheck.isAsset()) {
						AssetMetadataTask metaTask = new AssetMetadataTask(checker);
						metadataTask = metaTask;
						try {
							String source = trackToCheck.uri;
							String assetRoot = playlist.assetFolder;
							// Asset paths join the playlist's asset folder and the uri, e.g.
							// folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
							// folder leaves "a.mp3".
							String path = (assetRoot != null) && (!"".equals(assetRoot))
									? assetRoot + "/" + source : source;
							metaTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							
							metadataTask = null;
							pendingItem = null;
							
							// The dialog changes are posted so they run after onPrepareDialog
							// returns rather than while the waiting dialog is still being shown;
							// the info dialog then shows the item with no metadata.
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
										fillTrackInfo(trackToCheck, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					FileMetadataTask fileMetadataTask = new FileMetadataTask(checker);
					metadataTask = fileMetadataTask;
					fileMetadataTask.execute(new String[] { trackToCheck.uri });
					return;
				}
				// Reached only without a pending item; the toast and dialog removal are deferred
				// the same way.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							Toast.makeText(
								Audio612073.this, 
								R.string.error_unable_to_get_track_info, 
								Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; anything else falls through to the base class.
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// A current index of -1 means no current track.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(
						this, 
						R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so the rebuilt list can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items count as handled only with a playlist; without one the base
				// class gets them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Builds the shared text from the best source: the service's now-playing text in
				// the listening_to format when it is real text and not the no_track placeholder,
				// followed by a space and the current item's web uri; without a service track,
				// describeTrack of the current list item; as a last resort listening_to with the
				// activity title.
				String link = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if 	(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						link = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasWebUri()) {
						if (link.length() > 0) {
							link += " ";
						}
						link += item2.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						link = describeTrack(playlist.getCurrentItem());
					}
				}
				if (link.length() == 0) {
					link = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}
		        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        	sharingIntent.setType("text/plain");
	        	sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
	        	startActivity(sharingIntent);
	        	handled = true;
				break; }
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Life cycle
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle outState) {
    	// Every value written here is read back in onCreate under the same key.
    	super.onSaveInstanceState(outState);
    	
    	// A pending fetch item is saved so the recreated activity treats the info as showing and
    	// loads with a max age of 0.
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is read from the live view only while the dialog shows; otherwise the
    	// key is absent and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
        	// Record progress in dialog
        	View scrollview = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollview != null) {
        		trackInfoScrollY = scrollview.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		// Re-reads the player type, binds the player and cache services unless already bound or
		// binding, registers the three local receivers, and redraws the controls from whatever
		// service reference is at hand.
		super.onStart();
		
		// Player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			
			// The START action with player type 0; BIND_AUTO_CREATE creates the service if it
			// isn't running.
			Intent intent = 
					new Intent("com.allevan.music.burnaboy.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.allevan.music.burnaboy.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.allevan.music.burnaboy.broadcast.STATE_CHANGED");
	    	filter.addAction("com.allevan.music.burnaboy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.allevan.music.burnaboy.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.allevan.music.burnaboy.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.allevan.music.burnaboy.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.allevan.music.burnaboy.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.allevan.music.burnaboy.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		refreshPlayerUi();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The first visible row is saved on every pause so a later refresh or recreation can
		// scroll back to it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Save state
		if (playlistExpandable && !Audio612073_PlaylistManager.isSavingOrExpanding(this)) {
			// The expandable playlist is saved only when the manager isn't already saving or
			// expanding, so two writes of the same file don't overlap.
			savePlaylistToFile();
		}
		
		// Stop cache sync task
		if (cacheSyncTask != null) {
			// Stops the cache sync before the cache binding goes away, since the task reads that
			// service.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind service
		if (serviceBound) {
			// Unbinding only when bound, and clearing serviceBinding with it, lets the next
			// onStart bind again.
			unbindService(playerConnection);
			serviceBound = false;    		// Here we are not bound anymore
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister main activity broadcast receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister ringtone and playlist manager broadcast receivers
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        
        // Both views are looked up again on next use.
        titleView = null;
        seekBar = null;
        
		// Hide indeterminate
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stops any running metadata fetch and drops the references to the pending item and the
		// service.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		// Back from the background, an expandable playlist is expanded again if the manager's
		// saved status is EXPANDED, or reloaded from file with the default max age if it is SAVED;
		// other statuses leave the list as is.
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistManagerStatus status = 
					Audio612073_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(Audio612073_PlaylistManager.LOAD_STALE_TIME_DEFAULT);
			}
		}
	}
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color; the text colors are reapplied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Called when the user selects Options | Refresh.
	 * Reload the playlist.
	 */
	private void expandPlaylist() {
		// Starts an EXPAND request. A template playlist with the current name, policy and modes is
		// stored as the manager's current playlist before startService; the intent passes the four
		// track arrays by resource id, the JSON file name and a save-after-expanding flag. The
		// result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides
		// the spinner shown here.
		Intent intent = new Intent("com.allevan.music.burnaboy.Audio612073.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio612073_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.name = "Audio612073/playlist_0";
	    expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
	    expander.shuffleMode = currentShuffleMode();
	    expander.repeatMode = currentRepeatMode();
	    expander.activityClassName = getClass().getName();
	    Audio612073_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio612073_track_files);
	    intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.TITLES_RES_ID", 
	    		R.array.Audio612073_track_titles);
	    intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	    		R.array.Audio612073_track_descriptions);
	    intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	    		R.array.Audio612073_track_types);
	    intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILENAME", "Audio612073_playlist.json");
	    intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    showRefreshAction();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load "Audio612073_playlist.json"; maxAge is in milliseconds and
		// travels as a long. PlaylistManagerReceiver then gets PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which makes it expand instead.
		Intent intent = new Intent("com.allevan.music.burnaboy.Audio612073.PlaylistManager.action.LOAD", null, this,
				Audio612073_PlaylistManager.class);
		intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILENAME", "Audio612073_playlist.json");
		intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void refreshPlaylistView() {
		// Installs the adapter on first use, with this activity as item click and context menu
		// listener, or hands the existing adapter the new playlist; then restores the scroll
		// position and serves a pending auto play request.
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			// If the list already exists then just notify the adapter of the new
			// data set
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore the scrolling position
		restoreListPosition();
		
		// Handle incoming track request
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listsMatch = playlist.matches(audioService.getPlaylist());
				// The operators group as stopped || (paused && !listsMatch): a stopped service
				// always starts the track, a paused one only when it holds another playlist, and a
				// playing one is never interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !listsMatch) {
					playTrackAt(autoPlayTrack);
				}
				// The request is consumed even when nothing was started, so it doesn't fire again
				// on the next refresh.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean listsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !listsMatch) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrackAt(int position) {
		// The current index moves even when the track can't be played, so the playlist's cursor
		// follows the choice.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// Playback needs both an adapter item at this position and a service; the service gets
		// this playlist with startPosition 0 and auto play off before the PLAY intent carries the
		// index.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.allevan.music.burnaboy.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling titleView makes refreshPlayerUi rewrite the title for the new track.
			titleView = null;
			// When not bound, the same PLAY intent also binds, and onServiceConnected redraws the
			// controls later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/*
	 * Removes the indeterminate progress wheel
	 */
	private void hideRefreshAction() {
		// Collapsing the action view removes the spinner, and clearing progressPending keeps a
		// rebuilt menu from showing it again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	
	/*
	 * Replaces the refresh icon with a progress spinner, or remembers to do so
	 * once the menu item exists
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private void refreshPlayerUi() {
		// Re-finds the seek bar each time, since onStop nulls it. When the service holds this
		// playlist, the bar is enabled, its maximum is the duration and its progress the current
		// position, with -1 from either getter shown as "0:00"; otherwise the controls are reset
		// and disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
        		seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
	        		seekBar.setMax(audioService.getDuration());
					// The title is rewritten from the service only when titleView is null, no
					// status text exists or the placeholder is showing, so a message set by a
					// broadcast isn't replaced on every redraw.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle(audioService.getNowPlayingText());
					}
					String timeString;
					int seek = audioService.getCurrentPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
				        timeString = TimeFormatter.format(seek);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int length = audioService.getDuration();
					setTotalTime(length != -1 ? TimeFormatter.format(length) : "0:00");
					// While playing, progressUpdater starts a one-second refresh loop that ends on
					// its own when playback stops.
					if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener replaces the old one on each redraw. A user drag seeks the
				// service only while it still holds this playlist, and the time label follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			            if (fromUser && audioService != null) {
			            	if (isPlayingThisPlaylist()) {
			            		audioService.seekTo(progress);
			            	}
			                setCurrentTime(TimeFormatter.format(progress));
			            }
			        }
	
			        @Override
			        public final void onStartTrackingTouch(SeekBar seekBar) {
			        }
	
			        @Override
			        public final void onStopTrackingTouch(SeekBar seekBar) {
			        }
			    });
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
        	}
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			// While no service is connected, a restored status text stays.
			if (audioService != null || statusText == null) {
				setTrackTitle(getString(R.string.no_track));
			}
			// The blink stops and the time label stays visible while this screen's playlist isn't
			// in the service.
			resetStatusBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
	}
	
	/*
	 * Keeps updating the seek bar while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms only while the service is playing, so the loop ends when
		// playback stops; a null service or a seek bar nulled by onStop also ends it.
		@Override
	    public final void run() {
	    	if (audioService != null) {
	    		if (seekBar != null) {
	    			int seek = audioService.getCurrentPosition(); 	
	            	if (seek != -1) {
	                    seekBar.setProgress(seek);
	                    setCurrentTime(TimeFormatter.format(seek));
	            	} else {
	            		seekBar.setProgress(seek);
	            		setCurrentTime("0:00");
	            	}
	            	if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000L);
	            	}
	    		}
	    	}
	    }
	};
	
	/**
	 * True whenever the service holds a playlist matching this one, whatever its play state; many
	 * UI updates and the broadcast handling depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null 
				&& playlist != null 
				&& playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * The pause button shows only while playing this screen's playlist; in every other case the
	 * play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
    		}
    	}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * statusText is updated even when the title view can't be found, so the text can still be
	 * saved and shown later.
	 */
	private void setTrackTitle(String track) {
		statusText = track;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(track);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Composes "title (album, artist, year)" from the non-empty parts, then appends a web uri
	 * after a space. For example title "Song", album "LP", no artist and year "1999" give "Song
	 * (LP, 1999)"; an item without a title uses its uri alone. The result is always wrapped in
	 * listening_to, so a null item yields listening_to with "".
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				description = audioItem.title;
				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += audioItem.album;
						if (hasArtist) {
							description += ", " + audioItem.artist;
						} 
						if (hasYear) {
							description += ", " + audioItem.year;
						}
					} else {
						if (hasArtist) {
							description += audioItem.artist;
							if (hasYear) {
								description += ", " + audioItem.year;
							}
						} else {
							if (hasYear) {
								description += audioItem.year;
							}
						}
					}
					description += ")";
				}
				if (audioItem.hasWebUri()) {
					description = description.length() > 0 ? description + " " : description;
					description += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Fills the dialog fields from the item and the metadata. Real metadata, neither null nor the
	 * TrackMetadata.empty() instance compared by identity, adds the station name under the title
	 * after two line separators and builds a five-line block: online or offline from status != 0,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
	 * cleared, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineWrap = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStationName().length() > 0
					? item.title + lineWrap + lineWrap + metadata.getStationName() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineWrap)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineWrap)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineWrap)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineWrap)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the metadata listeners when a fetch ends. The task references are cleared at once,
	 * while the dialog switch is posted to the UI thread: the waiting dialog is removed, the
	 * fields filled, the scroll reset to the top and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612073_activity_title);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYSTEM_PREFERENCES) {
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
    				setToneWithPermission(pendingRequestCode, pendingRingtoneType);
    			}
    		} else {
	    		pendingRequestCode = -1;
	    		pendingRingtoneType = -1;
	    	}
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String permissions[], 
			int[] grantResults) {
		
	    // The request code picks the tone type and pendingRingtoneType supplies the track
	    // position; a denial does nothing, and the stored request is cleared in every case.
	    switch (requestCode) {
	    	case REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_RINGTONE:
	    		if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
	    	case REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_NOTIFICATION:
	    		if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
	    	case REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_ALARM:
	    		if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
		        }
		        break;
	        default: 
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * A null uri never counts as new; while lastBadHtml is still null, every other uri does.
	 */
	private boolean hasNewBadHtml(String podcastUri) {
		/*
		 * Online hosts may return messy HTML documents, so the same uri is only
		 * checked again once it differs from the last bad one.
		 */
		return ((podcastUri != null) && (!podcastUri.equals(lastBadHtml)));
	}
	
	/**
	 * Counts as having telephony when no TelephonyManager is available or the phone type is
	 * anything but PHONE_TYPE_NONE, which devices without a phone radio report.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) 
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Only the writable MEDIA_MOUNTED state counts here, unlike CacheSyncTask, which also accepts
	 * read-only media.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cachedFileExists(String localFile) {
		// This requires a bound cache service; localFile is the cached file's own path.
		return audioCacheService != null && localFile != null && localFile.length() > 0
				&& new File(localFile).exists();
	}
	
	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with REQUEST_SYSTEM_PREFERENCES, and onActivityResult resumes from there;
	 * cancel or dismiss drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int id) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = id;
		showConfirmDialog(
		    getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		        	case DialogInterface.BUTTON_POSITIVE: {
			            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                	intent.setData(Uri.parse("package:com.allevan.music.burnaboy"));
	                	startActivityForResult(intent, REQUEST_SYSTEM_PREFERENCES);
	                	break;
		        	}
		        	case DialogInterface.BUTTON_NEGATIVE:
		        	default:
			    		pendingRequestCode = -1;
			    		pendingRingtoneType = -1;
		        }
		    }
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
	    		pendingRequestCode = -1;
	    		pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Stores the request first so either permission callback can finish it. Without the storage
	 * permission it asks, through an explanation dialog when shouldShowRequestPermissionRationale
	 * wants one, and the answer arrives in onRequestPermissionsResult; with the permission held it
	 * sets the tone at once and clears the request.
	 */
	private void setToneWithPermission(int requestCode, int id) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request), 
        			new DialogInterface.OnClickListener() {
        			    @Override
        			    public final void onClick(DialogInterface dialog, int which) {
        			        switch (which) {
        			        	case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                    		Audio612073.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
			        			case DialogInterface.BUTTON_NEGATIVE:
        			        	default:
		                    		pendingRequestCode = -1;
		                    		pendingRingtoneType = -1;
        			        }
        			    }
        			},
        			new DialogInterface.OnCancelListener() {
        				@Override
        				public final void onCancel(DialogInterface dialog) {
		                    pendingRequestCode = -1;
		                    pendingRingtoneType = -1;
        				}
        			});
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
    	switch (requestCode) {
    		case REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_RINGTONE:
    			setRingtone(id, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_NOTIFICATION:
    			setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case REQUEST_EXTERNAL_STORAGE_PERMISSION_SET_ALARM:
    			setRingtone(id, RingtoneManager.TYPE_ALARM);
    			break;
    		default:
    			break;
    	}
        pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for a ringtone a phone radio; each failure shows its own toast. A passing item goes to
	 * SetRingtoneService with the asset folder and the tone type.
	 */
	private void setRingtone(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getToneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.allevan.music.burnaboy.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.allevan.music.burnaboy.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.allevan.music.burnaboy.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getToneTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	
	/**
	 * The running flag keeps a second start from posting the task twice.
	 */
	private void startStatusBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	/**
	 * Stops the blink and leaves the time label visible; it needs the label to have been found.
	 */
	private void resetStatusBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Display a simple Yes-No confirmation Alert Dialog
	 * @param message Dialog message text
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the button constant; the
		// cancel listener covers dismissal without a button, such as the back key.
		AlertDialog dialog = 
			new AlertDialog.Builder(this)
			    .setMessage(message)
		        .setPositiveButton(android.R.string.ok, clickListener)
		        .setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/*
	 * Applies the active and inactive colors to the music controls.
	 * A color of -1 takes the active color from the toolbar theme.
	 */
	private void applyToolbarColors(int color) {
		// Resolves the active color, from the toolbar theme's primary color for -1 when the theme
		// attribute resolves and from the argument otherwise, then derives the inactive color as
		// the theme's secondary color, or the active one without a theme. Play, pause, previous,
		// next, title and times get the active color; the shuffle and repeat icons start inactive
		// and are recolored by mode later.
		if (color == -1) {
	        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
	        if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledAttributes(this, themeId));
	        }
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = 
            		ThemeUtils.getSecondaryColor(ThemeUtils.getStyledAttributes(this, themeId), activeColor);
        }

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(activeColor);
        }
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(activeColor);
        }
	}
	
	/*
	 * Handles the click event on toolbar control buttons.
	 */
	@Override
	public void onClick(View v) {
		// Play sends the playlist's current index, or 0 without a playlist; the repeat button
		// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the shuffle button toggles.
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = 
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.allevan.music.burnaboy.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.allevan.music.burnaboy.extra.PLAYER_TYPE", 0);
		        startService(intent);
		        getEventName();
		        getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
		        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
		        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Without this screen's playlist in the service, previous and next only move the
			// list's own cursor and redraw it, so a later play starts from there.
			if (isPlayingThisPlaylist()) {
		        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
		        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = currentRepeatMode();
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
					setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The playlist is placed in the manager's current slot before the SAVE intent starts, the same
	 * hand-over expandPlaylist uses.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.allevan.music.burnaboy.Audio612073.PlaylistManager.action.SAVE", null, this,
				Audio612073_PlaylistManager.class);
        intent.putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILENAME", "Audio612073_playlist.json");
        Audio612073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/*
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected when the playlist changed.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Gives the service a new playlist object while keeping its current track. When the
		// service already holds a different playlist, the new one must match it, or the service is
		// left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				Playlist current = playlist;
				boolean samePlaylist = true;
				// The two lists count as the same when they are one object or agree in all ten
				// compared fields.
				if (current != servicePlaylist) {
					if (current == null
							|| !ObjectUtils.equal(servicePlaylist.title, current.title)
							|| !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
							|| !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
							|| !ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equal(servicePlaylist.updatePolicy, current.updatePolicy)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated)
							|| !ObjectUtils.equal(servicePlaylist.items, current.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// A service holding another playlist is left alone.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the playing item;
					// otherwise the playing item is searched in the new list, first by equals,
					// then by uri ignoring case. For example a playing item with uri "A.mp3"
					// matches index 3 holding "a.mp3" when no entry equals it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// Look the item up first by equality, then by uri
							if (newPlaylist.items != null) {
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index that isValidIndex rejects, such as -1, leaves the new list's own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state whenever the service had a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// The service gets the new list even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Saved preference first, then the activity's playlist, then the service, then SEQUENTIAL; a
	 * missing preference key already yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode != null) {
			return shuffleMode;
		}
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else {
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Same order for repeat: preference, playlist, service, OFF; a missing key already yields OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode != null) {
			return repeatMode;
		}
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else {
			if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException for a stored name that isn't a constant;
	 * setRepeatMode writes the key only with mode.name().
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(
	    			prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}
	
	/**
	 * setShuffleMode writes "PLAYLIST_MODE" only with mode.name(), which valueOf reads back.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	
	/**
	 * The modes live in this named file, while the list position uses getPreferences, the
	 * activity's own file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.allevan.music.burnaboy.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Scrolls to the saved first row, 0 when nothing was saved.
	 */
	private void restoreListPosition() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    	    int state = prefs.getInt("listIndex", 0);
    	    if (layoutManager != null) {
    	    	layoutManager.scrollToPosition(state);
 	    	}
    	}
	}
	
	/**
	 * NO_POSITION, which findFirstCompletelyVisibleItemPosition returns when no row is fully
	 * visible, is stored as 0. The player state and current track are written with it when a
	 * playlist exists, and commit writes synchronously.
	 */
	private void saveListPosition() {
    	// Save current playlist position
    	if (layoutManager != null) {
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == RecyclerView.NO_POSITION) {
    			index = 0;
    		}
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
		        	editor.putInt("listIndex", index);
		        	if (playlist != null) {
				    	editor.putString("playerState", playlist.playerState.name());
				    	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
			        editor.commit();
		        }
	    	}
    	}
	}
	
	/**
	 * Sets the mode on both playlists, reshuffling on SHUFFLE, then updates the icon, saves the
	 * mode and shows the message. The service list copies the activity's order when the sizes
	 * agree or it has no items, so both play the same order: 12 shuffle entries fit 12 items,
	 * while 11 against 12 make the service shuffle on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Share the activity's shuffle order when both lists have the same size
				boolean orderShared = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						if (servicePlaylist.items == null 
								|| servicePlaylist.items.size() == 0
								|| playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffleOrder =
									new ArrayList<>(playlist.shuffleOrder);
							orderShared = true;
						}
					}
				}
				
				if (!orderShared) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Saved after both lists change, so currentShuffleMode returns it from now on.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
		    }
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/*
	 * Changes shuffle indicator image
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Shuffle on only tints the existing image with the active color; sequential restores the
		// shuffle image tinted with the inactive color.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/*
	 * Changes repeat indicator image
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Repeat one swaps in its own icon; repeat all uses the normal icon in the active color,
		// and off the normal icon in the inactive color.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(primaryColor);
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both modes come through the same preference-first lookup the menus use.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	/**
	 * The service, the activity's playlist, the icon and the saved preference all take the new
	 * mode, so menus, buttons and the next rebuild agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();
		    }
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem menuItem = submenu.findItem(
						currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = submenu.findItem(repeatId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	
	////////////////////////////////////////////////////////////////////////////
	// SetRingtoneReceiver
	////////////////////////////////////////////////////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {		
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.allevan.music.burnaboy.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.allevan.music.burnaboy.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

        
	////////////////////////////////////////////////////////////////////////////
	// PlaylistManagerReceiver
	////////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver {		
		/**
		 * Handles the manager's results. LOADED and EXPANDED replace the playlist with the
		 * manager's current one while keeping this screen's modes, sync it into the service and
		 * redraw; NOT_LOADED starts an expand; an ERROR with ERROR_EXPANDING hides the spinner.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service only when it has none
				// or is already using this playlist
				boolean overridePosition = !(audioService == null
						|| audioService.getPlaylist() != null 
						&& !audioService.getPlaylist().matches(playlist));
				// overridePosition, taken just above before the playlist is replaced, is true when
				// a service exists and either has no playlist or holds one matching the old list.
				// Example: a service playing another screen's list gives false, so only
				// syncWithServicePlaylist may touch it.
				Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio612073_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistToFile();
					if (overridePosition) {
						audioService.setPlaylist(playlist);
			    		audioService.startPosition = 0;
					}
					
					refreshPlayerUi();
					// The pause blink resumes when the service holds this list paused.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startStatusBlink();
					}
				}
				return;
			}
			if ("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Always expand on failure
				expandPlaylist();
				return;
			}
			if ("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for a loaded playlist: the expanded list goes to the service only
				// when it had none or held the previous list.
				boolean overridePosition = !(audioService == null
						|| audioService.getPlaylist() != null 
						&& !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audio612073_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (overridePosition) {
						audioService.setPlaylist(playlist);
			    		audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshAction();
				return;
			}
			if ("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistManagerStatus name, and valueOf throws for any
				// other text; only ERROR_EXPANDING needs a reaction here.
				String errorStatus = intent.getStringExtra(
						"com.allevan.music.burnaboy.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistManagerStatus status = 
							PlaylistManagerStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
    
    
	////////////////////////////////////////////////////////////////////////////
	// AudioCacheServiceReceiver
	////////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver {		
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// AudioServiceReceiver
	///////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {		
		/**
		 * Updates the controls from the player's broadcasts, ignoring every one while the service
		 * holds another playlist.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			// If the message is for another playlist then we don't care, really
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.allevan.music.burnaboy.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.allevan.music.burnaboy.extra.STATE");
				intent.getIntExtra("com.allevan.music.burnaboy.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an AudioService.State name.
				switch (AudioService.State.valueOf(stateName)) {
					// Preparing shows the new title and the pause button at position 0 before any
					// progress arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
		        		setCurrentTime("0:00");
						break;
					// Stopped resets the bar and clears a real title, leaving the no_track
					// placeholder alone.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
		        		break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;
					// Paused keeps the position and blinks the time label.
					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;
					default:
						break;
		    	}
				// Redraws the rows after every state change.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} 
			if ("com.allevan.music.burnaboy.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is absent.
					int seek = intent.getIntExtra("com.allevan.music.burnaboy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
	                setCurrentTime(TimeFormatter.format(seek));
				}
				return;
			} 
			if ("com.allevan.music.burnaboy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.allevan.music.burnaboy.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the placeholder; text arriving while stopped, with a
				// real title showing, is replaced by "".
				if (text != null && text.length() != 0) {
					if (audioService != null 
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if ("com.allevan.music.burnaboy.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// An error message replaces the title until the next title update.
			if ("com.allevan.music.burnaboy.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.allevan.music.burnaboy.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

    
	////////////////////////////////////////////////////////////////////////////
	// CacheSyncTask
	////////////////////////////////////////////////////////////////////////////
	
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the task reads the activity's playlist and
		 * services through it off the UI thread.
		 */
		Audio612073 host;
		
        /**
         * Reconciles each playlist item's cache entry with the disk and returns whether anything
         * changed. With a player service it also restarts queued downloads, stops stale playing
         * states and marks the current track; without one it only checks the cached flags. The
         * loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
        	Playlist playlist = host.playlist;
        	boolean comittedSyncChanges = false;
        	if (playlist != null && host.audioCacheService != null) {
	        	String extStorageState = Environment.getExternalStorageState();
	    		// Read-only media counts here, since cached files only need to be readable.
	    		boolean mediaExists = 
	    				(Environment.MEDIA_MOUNTED.equals(extStorageState) 
	    				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState));
	    		boolean networkAvailable = NetworkChecker.isAvailable();
				
		    	if (host.audioService != null) {
		    		boolean listsMatch = host.playlist.matches(host.audioService.getPlaylist());
		    		AudioItem nowPlaying;
		    		// With a different playlist in the service, the empty item is compared
		    		// instead, so no row matches as the current track.
		    		if (listsMatch) {
		    			nowPlaying = host.audioService.getCurrentItem();
		    		} else {
		    			nowPlaying = AudioItem.empty();
		    		}
		    		
		    		int listSize = host.playlist.size();
					for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean trackIsCurrentTrack;
							// Current means equal uris after normalizeUri, ignoring case.
							if (nowPlaying != null 
									&& item.uri != null
									&& nowPlaying.uri != null) {
								trackIsCurrentTrack = 
										AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
												AudioItem.normalizeUri(nowPlaying.uri));
							} else {
								trackIsCurrentTrack = false;
							}
			        		// Found item in cache table, needs flag update
							if (host.audioCacheService.hasItem(itemUri)) {
								CacheItem dbItem = host.audioCacheService.getItem(itemUri);
				        		// Flag rules: a cached entry whose file is gone loses the flag; a
				        		// DOWNLOADED entry regains it when the file exists and drops to
				        		// NONE when not. For example an entry marked cached whose
				        		// localFile was deleted gets flag false even with media mounted.
				        		if (dbItem.cached) {
						    		if (!(mediaExists && host.cachedFileExists(dbItem.localFile))) {
						    			host.audioCacheService.setItemFlag(itemUri, false);
						    			comittedSyncChanges = true;
									}
				        		} else if (dbItem.status == CacheItem.Status.DOWNLOADED) {
						    		if (mediaExists && host.cachedFileExists(dbItem.localFile)) {
				    					host.audioCacheService.setItemFlag(itemUri, true);
				    				} else {
				    					host.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
				    				}
						    		comittedSyncChanges = true;
				        		}
			        			// Restore pending cache requests
			        			CacheItem.Status status = dbItem.status;
			        			// Queued downloads restart only with a network; PLAYING or
			        			// STREAMING on any row other than the service's current track
			        			// becomes STOPPED.
			        			if (networkAvailable && status == CacheItem.Status.QUEUED) {
		    		        		if (item.isRemote() && !item.type.isLiveStream()) {
		    		        			host.audioCacheService.download(item.uri);
			        				}
			        			} else if ((status == CacheItem.Status.PLAYING 
			        						|| status == CacheItem.Status.STREAMING)
			        					&& (!listsMatch || !trackIsCurrentTrack)) {
		              				host.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
		              				comittedSyncChanges = true;
			        			}
				    		}
							// Sync the currently playing track against the cache
			        		if (listsMatch && trackIsCurrentTrack) {
			        			// The current row gets STREAMING or PLAYING while playing and
			        			// PAUSED while paused; other service states leave it unchanged.
			        			if (host.audioService.isPlaying()) {
			        				if (host.audioService.isStreaming()) {
			        					host.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
			        				} else {
			        					host.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
			        				}
			        				comittedSyncChanges = true;
			        			} else if (host.audioService.isPaused()) {
			        				host.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
			        				comittedSyncChanges = true;
			        			}
			        		}
						}
					}
				} else {
		    		// Only check the cache flags
					int listSize = host.playlist.size();
					for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (host.audioCacheService.hasItem(itemUri)) {
								CacheItem dbItem = host.audioCacheService.getItem(itemUri);
				        		if (dbItem.cached) {
						    		if (!(mediaExists && host.cachedFileExists(dbItem.localFile))) {
										host.audioCacheService.setItemFlag(itemUri, false);
										comittedSyncChanges = true;
									}
				        		} else if (dbItem.status == CacheItem.Status.DOWNLOADED) {
						    		if (mediaExists && host.cachedFileExists(dbItem.localFile)) {
				    					host.audioCacheService.setItemFlag(itemUri, true);
				    				} else {
				    					host.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
				    				}
				    				comittedSyncChanges = true;
				        		}
							}
						}
					}
				}
        	} else if (host.playlist != null) {
        		AudioCacheService service = host.audioCacheService;
        	}
			return comittedSyncChanges;
        }

        @Override
        protected final void onCancelled() {
    	}
        
        @Override
        protected final void onPostExecute(Object result) {
			// Redraws only when the task wasn't cancelled and changed something.
			if (!isCancelled() && (Boolean) result && host.playlistView != null) {
				RecyclerView.Adapter adapter = 
						host.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }
}
