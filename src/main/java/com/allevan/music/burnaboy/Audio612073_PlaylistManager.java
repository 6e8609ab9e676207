package com.allevan.music.burnaboy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, in arrival order. Only
 * ACTION_CANCEL acts outside that queue, in onStartCommand. Every outcome is reported by local
 * broadcast, never by a return value.
 */
public class Audio612073_PlaylistManager extends IntentService {
	// Handler class for loading and saving playlists, typically on a non-UI thread using an IntentService.
	// To load a playlist call the createLoadIntent() to return
	// an intent then call startService( loadIntent ) to process it.
	// To save a playlist send an intent to the service.

	static final long LOAD_STALE_TIME_DEFAULT = 24*60*60*1000L; // by default will return errors if loading a playlist saved more than 24 hours ago.

	private static final String PLAYLIST_MANAGER_STATUS_NAMESPACE = "com.allevan.music.burnaboy.Audio612073.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_STATUS_KEY = "STATUS";

	private static String ACTION_PREFIX = "com.allevan.music.burnaboy.Audio612073.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Extras use a prefix without the app id.
	private static final String EXTRA_PREFIX = "com.allevan.music.burnaboy.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read and write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager; // The LocalBroadcastManager instance for this app.

	/**
	 * Static so the playlist outlives this service instance. Expand and save depend on an earlier
	 * load or expand in the same process.
	 */
	private static Playlist currentPlaylist; // the current playlist as broadcasted with the last load or expand.

	// Creates an intent suitable for loading a playlist on this service.
	static Intent createLoadIntent( Context context, String filename ) {
		Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audio612073_PlaylistManager.class );
		loadIntent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns the staleness check in loadPlaylist off. The 24 hour default
		// applies only when the extra is absent.
		loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0 );
		return loadIntent;
	}
	
	public Audio612073_PlaylistManager() {
		super( "Audio612073_PlaylistManager" );
	} // end default constructor.

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast uses this instance, so broadcasting is only possible after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// Clean up if in the middle of loading or expanding a playlist.
		// Cleanup a playlistStore on destroy: Check in the middle of loading.
		if ( status != PlaylistManagerStatus.SAVING
			&& playlistStore != null
			&& ( playlistStore.loadState == Playlist.PlaylistStore.LoadState.PENDING || playlistStore.loadState == Playlist.PlaylistStore.LoadState.RUNNING ) ) {
			playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
		}

		// Cleanup a playlistExpander on destroy: Check in the middle of expanding.
		if ( playlistExpander != null
			&& ( playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING ) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();

			// Load. And set the current playlist.
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistManagerStatus.LOADING );
				Playlist loadedPlaylist = null;

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// With the default, a file saved 25 hours ago gives 90,000,000 ms, which is more
				// than 86,400,000 ms, so the status is STALE and nothing is loaded.
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, LOAD_STALE_TIME_DEFAULT );

				// A null or empty filename fails before any store is created.
				if ( filename != null && !"".equals( filename ) ) {
					loadedPlaylist = loadPlaylist( filename, maxAgeMillis ); // Will return null if an error occurred while loading.
				}
				else {
					setStatus( PlaylistManagerStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return; // early exit.
				}

				// If cancelled early exit.
				if ( cancelled == true ||
					 ( playlistStore != null && playlistStore.isCancelled() == true ) ||
					 ( playlistExpander != null && playlistExpander.isCancelled() == true ) ) {
					setStatus( PlaylistManagerStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					// Don't broadcast a playlist loaded since there isn't one loaded or it was cancelled.
					return; // early exit
				}

				if ( loadedPlaylist == null ) {
					// Nothing was loaded, broadcast PLAYLIST_NOT_LOADED with the reason.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Receivers read the reason from the status: STALE, NOT_FOUND or
					// ERROR_LOADING. If the store ended FAILED or cancelled without an exception,
					// the status still reads LOADING.
					broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );
					return; // early exit
				}

				// And finally, broadcast and return if the current playlist is not null and something was loaded or reloaded.
				if ( loadedPlaylist != null ) {
					// Broadcast PLAYLIST_LOADED intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The current playlist is set before sending, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist( loadedPlaylist );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId );
					broadcastManager.sendBroadcast( broadcastIntent );
				}

				// Done.
				return; // end of happy path.
			}

			// Expand
			if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistManagerStatus.EXPANDING );
				// Assume that the currentPlaylist is loaded before it can be expanded.
				Playlist currentPlaylist = getCurrentPlaylist();

				// If there is no playlist to expand exit with an error.
				if ( currentPlaylist == null ) {
					setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return; // early exit
				}

				final String playlistId = currentPlaylist.playlistId;
				@SuppressWarnings( "hiding" )
				final int FILES_RES_ID = intent.getIntExtra( Audio612073_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
				@SuppressWarnings( "hiding" )
				final int TITLES_RES_ID = intent.getIntExtra( Audio612073_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
				@SuppressWarnings( "hiding" )
				final int DESCRIPTIONS_RES_ID = intent.getIntExtra( Audio612073_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
				@SuppressWarnings( "hiding" )
				final int TRACK_TYPES_RES_ID = intent.getIntExtra( Audio612073_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( Audio612073_PlaylistManager.EXTRA_FILENAME );
				// A null filename still enables saving, and savePlaylist then reports
				// ERROR_SAVING. Only an empty string turns saving off.
				final boolean saveAfterExpanding = !"".equals( filename )
					&& intent.getBooleanExtra( Audio612073_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );

				// Expand the playlist. The following variable will later be used with the broadcasted playlist.
				Playlist expandedPlaylist = null;

				if ( cancelled == true ) {
					// Cancelled even before expanding.
					setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPlaylist.playlistId );
					return; // early exit
				} // end of check whether already cancelled.
				else {
					if ( currentPlaylist != null ) {
						String filenames[] = null;
						String titles[] = null;
						String descriptions[] = null;
						String trackTypes[] = null;
						Resources resources = getResources();
						if ( resources != null ) {
							playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.playlistId, currentPlaylist.expansionSource );
							if ( playlistExpander != null ) {
								// Get the file, title, description and track type arrays.
								filenames = resources.getStringArray( FILES_RES_ID );
								titles = resources.getStringArray( TITLES_RES_ID );
								descriptions = resources.getStringArray( DESCRIPTIONS_RES_ID );
								trackTypes = resources.getStringArray( TRACK_TYPES_RES_ID );

								// Reads the volatile field once, so every step below works on the
								// same expander.
								Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								playlistExpander.attributes = currentPlaylist.attributes;
								playlistExpander.settings = currentPlaylist.settings;
								playlistExpander.options = currentPlaylist.options;
								playlistExpander.extras = currentPlaylist.extras;
								expandedPlaylist = playlistExpander.expand( filenames, titles, descriptions, trackTypes ).toPlaylist();
							} // end of checking whether PlaylistExpander was created.
						} // end of retrieving resources and checking whether no problems.
						else {
							// There is a playlist to expand but the resources for the expansion can't be found.
							expandedPlaylist = null;
						}
					} // end of if current playlist is loaded to be expanded.
					else {
						expandedPlaylist = null;
					}
				} // end of checking that we're not already cancelled.

				// At this point either the expansion is null, cancelled, partial, or successful.

				// Check for cancellation of the expander.
				if ( playlistExpander != null && playlistExpander.isCancelled() == true ) {
					setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return; // early exit
				}

				// Broadcast intent to clients.
				if ( expandedPlaylist != null ) {
					setStatus( PlaylistManagerStatus.EXPANDED );

					// A player waiting for this list gets the expanded one.
					AudioService.onPlaylistExpanded( expandedPlaylist );
					
					// Broadcast PLAYLIST_EXPANDED intent
					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						setCurrentPlaylist( expandedPlaylist );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId );
						broadcastManager.sendBroadcast( broadcastIntent );
					}

					// Save the playlist if requested.
					if ( saveAfterExpanding ) {
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED even if the save fails. savePlaylist sends its own
						// SAVED or ERROR.
						savePlaylist( expandedPlaylist, filename );
					}
					return;
				} // end of expanded playlist not null so success.
				else {
					setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					// DO NOT broadcast a playlist expanded since there wasn't one expanded.
					return; // early exit
				}

			} // end expand action.

			// Save
			if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistManagerStatus.SAVING );
				// If nothing has been loaded or expanded, this is null and the save reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
				return;
			}

			// Cancel
			if ( ACTION_CANCEL.equals( action ) ) {
				// Doing nothing, onStartCommand did the work of setting flags.
				return;
			} // end of cancel action.
		} // end of outer check that the intent wasn't null.
	} // end onHandleIntent.

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread as soon as the intent arrives. Waiting for
		// onHandleIntent would leave the cancel queued behind the work it is meant to stop.
		if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {
			// Cancelled needs to be set immediately unlike other flags in the onHandleIntent method,
			// So it is done in the service's onStartCommand method.
			cancelled = true;
			// Note. No error is broadcasted here. It is broadcasted in onHandleIntent when or if it detects cancellation flag.
			// Also set the flags directly instead of calling setStatus() since this method is not in the onHandleIntent method.
			if ( playlistStore != null ) {
				// this might be null if in the middle of expanding instead of loading.
				playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				// this might be null if in the middle of loading instead of expanding.
				playlistExpander.cancel();
			}
			// onDestroy marks any pending or running load or expansion as cancelled.
			stopSelf();
		} // end if cancel.
		// The cancel intent is still queued, so onHandleIntent receives it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist loadedPlaylist = null;

		playlistStore = new Playlist.PlaylistStore();

		if ( playlistStore == null ) {
			// Nothing to load with.
		}
		else {
			// Load the file synchronously.
			try {
				long loadStartTimeMillis = System.currentTimeMillis();
				playlistStore.load( this, filename ); // throws FileNotFoundException
				// Cancellation is only seen after load returns, because load runs synchronously on
				// this thread.
				if ( playlistStore.isCancelled() == true || ( playlistStore.loadState == Playlist.PlaylistStore.LoadState.FAILED ) ) {
					// The load has been cancelled or load failed, nothing was loaded.
				}
				else { // Load wasn't cancelled and didn't fail so get the loaded playlist into a Playlist object.
					// A negative age, meaning a saved time later than now, is also treated as
					// stale when a max age is set.
					long ageMillis = loadStartTimeMillis - playlistStore.savedTimeMillis;
					if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) ) { // older than maxAgeMillis
						setStatus( PlaylistManagerStatus.STALE );
						return loadedPlaylist; // early exit.
					}
					loadedPlaylist = new Playlist( playlistStore, this );
					setStatus( PlaylistManagerStatus.FRESH );
					AudioService.onPlaylistLoaded( loadedPlaylist );
				} // end of loading wasn't cancelled.
			} // end try to load from the disk.
			catch ( FileNotFoundException fnf ) {
				// File not found
				setStatus( PlaylistManagerStatus.NOT_FOUND );
			}
			catch ( IOException ioex ) {
				ioex.printStackTrace();
				setStatus( PlaylistManagerStatus.ERROR_LOADING );
			}
		}

		return loadedPlaylist;
	} // end loadPlaylist()

	private void savePlaylist( Playlist playlist, String filename ) {
		// Nothing is written without both a playlist and a non-empty filename.
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) ) {
			setStatus( PlaylistManagerStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return; // early exit
		}
		
		setStatus( PlaylistManagerStatus.SAVING );

		playlistStore = new Playlist.PlaylistStore( playlist );
		
		if ( playlistStore == null ) {
			return; // early exit.
		}

		// There is a filename and a playlist.
		// Save the file synchronously.
		try {
			playlistStore.save( this, filename );
			// SAVED is set only after save returns without throwing.
			setStatus( PlaylistManagerStatus.SAVED );
			// If the playlist is successfully and completely saved, broadcast it.
			broadcastSaved( filename );
		} // function is not cancellable.
		catch ( IOException ioex ) {
			ioex.printStackTrace();
			setStatus( PlaylistManagerStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	} // end savePlaylist().

	/**
	 * The status is persisted so readStatus can report it to other components and to later service
	 * instances. A process that is killed mid-LOADING leaves LOADING stored.
	 */
	private void setStatus( PlaylistManagerStatus status ) {
		this.status = status;

		saveStatus( PLAYLIST_MANAGER_STATUS_STATUS_KEY, status );
	}

	private void saveStatus( String key, PlaylistManagerStatus status ) {
		SharedPreferences preferences = getSharedPreferences( PLAYLIST_MANAGER_STATUS_NAMESPACE, MODE_PRIVATE );
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( key, status.name() );
				// commit writes synchronously, which is acceptable here because setStatus is only
				// called from the worker thread.
				editor.commit();
			}
		}
	}
	
	static PlaylistManagerStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_STATUS_NAMESPACE, MODE_PRIVATE );
		if ( preferences != null ) {
			if ( preferences.contains( PLAYLIST_MANAGER_STATUS_STATUS_KEY ) ) {
				// valueOf throws IllegalArgumentException for a stored name that no longer matches
				// a constant. Renaming PlaylistManagerStatus constants therefore breaks statuses
				// that were already saved.
				playlistManagerStatus =
					PlaylistManagerStatus.valueOf(
						preferences.getString(
							PLAYLIST_MANAGER_STATUS_STATUS_KEY,
							PlaylistManagerStatus.UNKNOWN.name() ) );
			}
		}
		return playlistManagerStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return ( readStatus( contextWrapper ) == PlaylistManagerStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistManagerStatus status = readStatus( contextWrapper );
		return ( status == PlaylistManagerStatus.LOADING ||
				 status == PlaylistManagerStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistManagerStatus status = readStatus( contextWrapper );
		return ( status == PlaylistManagerStatus.SAVING ||
				 status == PlaylistManagerStatus.EXPANDING );
	}

	/**
	 * The status extra comes from the current status, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	private void broadcastSaved( String filename ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

}
