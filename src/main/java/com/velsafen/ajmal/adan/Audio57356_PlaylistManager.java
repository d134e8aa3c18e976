package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists
 * on a separate handler thread and reports results via local broadcasts.
 */
public class Audio57356_PlaylistManager extends IntentService {


	/*time span specifications in milliseconds */
	private static final long ONE_DAY    = 1000 * 60 * 60 * 24;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile pendingFile;			// pending load/save operation with descriptor
	private volatile Playlist.PlaylistBuilder expander;			// pending expand operation
	/**
	 * Static, so it is shared by every instance of this service and outlives a destroyed service
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;			// reference to current playlist image in memory
	private volatile boolean cancelled;			// a cancel request was received
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	 	// load / save status
	private LocalBroadcastManager broadcaster;

	public Audio57356_PlaylistManager() {
		// Names the worker thread that IntentService uses to run onHandleIntent one intent at a
		// time.
		super("Audio57356_PlaylistManager");
	}

	/*
	 * All actions (performed operations) are grouped with the "action" name.
	 * Mnemonic <prefix>action.ACTION_NAME
	 */
	
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";	// not thread specific
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
/** EXTRA PARAMETER KEYS
	 * Extras needed by actions
	 * Mnemonic component: com.velsafen.ajmal.adan
	 * 							.PlaylistManager.extra.EXTRA_NAME
	 */
	
	public static final String EXTRA_FILENAME = "com.velsafen.ajmal.adan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 	// needed for load, if fresh file
								"com.velsafen.ajmal.adan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.velsafen.ajmal.adan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velsafen.ajmal.adan.PlaylistManager.extra.PLAYLIST_ID";
	
	//for use with Expand action
	public static final String EXTRA_FILES_RES_ID = "com.velsafen.ajmal.adan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velsafen.ajmal.adan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velsafen.ajmal.adan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velsafen.ajmal.adan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
								"com.velsafen.ajmal.adan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		

/*	BROADCAST SPECIFIERS
	 * 
	 * All broadcasts are grouped with the "broadcast" name. Used to catch results.
	 * Mnemonic <prefix>broadcast.RECEIVER_NAME
	 */
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";


	/**
	 * Static helper method to start service with LOAD action in selected 
	 * playlist file
	 * 
	 * @param context
	 * @param filename unqualified playlist file name (without directory path). 
	 * A playlist file can be persisted to or loaded from
	 * the app folder dedicated for internal persistence.
	 * 
	 * @return a configured intent to pass to startService
	 */
	static Intent newLoadIntent(Context 	context,
								String		filename			// playlistFile
	) {
		Intent result = new Intent(ACTION_LOAD,
				null,		//uri
				context, 
				Audio57356_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);			//configured parameters
		// 0 bypasses the freshness check; without this extra, onHandleIntent would apply the
		// one-day default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		//0 = ignore file age
		
		return result;
	}
	

	/**
	 * Retrieves a new playlist object filled with data from the specified playlist file.
	 * 
	 * @param filename name of playlist file - 
	 * 		a name without a path refers to a file located in this app's files folder. 
	 * @param maxAgeInMillisecs max age of file in millisecs relative to "now". Set to 0 to ignore.
	 * 
	 * @return instance filled with data from specified file, or null
	 */
	private Playlist loadPlaylist(
									String filename,
									long maxAgeInMillisecs
	) {
		Playlist 	result = null;
		
		pendingFile = new Playlist.PlaylistFile();
	
		if (pendingFile != null) {		
			try {
				
				// "now" is taken before the load, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis(); 	// get "now"
				
				pendingFile.load(this, filename);
				if (!pendingFile.isLoading() &&
					pendingFile.status != Playlist.PlaylistFile.PlaylistFileStatus.FAILED) {

					if (maxAgeInMillisecs <= 0L) {		// non-positive max age => bypass freshness check

					}
					else {
						// Example: with maxAge 86,400,000 (one day), a file last modified
						// 90,000,000 ms before "now" is STALE, and one modified 3,600,000 ms
						// before is FRESH.
						long ageInMillisecs = now - pendingFile.lastModified;		// age from modified time
						// A modification time later than "now" is treated as stale rather than
						// fresh.
						if (ageInMillisecs < 0L) {				// implies freshness check fail
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						else {
							if (ageInMillisecs > maxAgeInMillisecs) {		// implies freshness check fail
								setStatus(PlaylistStatus.STALE);
								return null;
							}
							else {										// freshness check pass
							}
						}
					}						
					
					result = new Playlist(pendingFile, this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Reads playlist manager status from the app shared preferences.
	 * 
	 * @param sharedPrefsCtx shared preferences context
	 * 	
	 * @return status from saved playlist manager settings; 
	 * or UNKNOWN if not found.
	 * 
	 * @see {@link PlaylistStatus}, {@link SharedPreferences}
	 */
	static PlaylistStatus readStatus(ContextWrapper		sharedPrefsCtx
									) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Must match the name used in setStatus, or reads and writes go to different preference
		// files.
		final String spName = "com.velsafen.ajmal.adan.Audio57356.PlaylistManager";
		
		SharedPreferences prefs =
				 sharedPrefsCtx.getSharedPreferences(spName, Context.MODE_PRIVATE);
		
		if (prefs != null 
			&& prefs.contains("STATUS")) {
			
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString(	//dereference status enum...
														"STATUS",					//...key name
														PlaylistStatus.UNKNOWN.name()));		// default value
		}
		
		return result;
	}
	
	
	/**
	 * Used by the static action and broadcast constants, so it must not depend on instance state.
	 */
	public static String getPrefix() {
		// Example: ACTION_LOAD becomes
		// "com.velsafen.ajmal.adan.Audio57356.PlaylistManager.action.LOAD"; the EXTRA_ keys use a
		// different prefix without "Audio57356".
		return 	"com.velsafen.ajmal.adan"			//APPLICATION ID
				+ ".Audio57356.PlaylistManager"			//OBJECT NAME
				+ ".";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio57356_PlaylistManager.currentPlaylist = playlist;
	}

	
	private void savePlaylist(Playlist playlist,
					String filename) {
		
		// Null or empty input ends here with ERROR_SAVING, and no file is opened.
		if (playlist == null || 					//reference not initialized, nothing to save
			filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			//broadcast error
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		pendingFile = new Playlist.PlaylistFile(playlist);
		
		if (pendingFile == null) {
			return;
		}
		
		DataOutputStream dos = null;
		try {
			pendingFile.status = Playlist.PlaylistFile.PlaylistFileStatus.SAVING;


			try {
				try {
					dos = new DataOutputStream(new BufferedOutputStream(		
							openFileOutput(filename, MODE_PRIVATE)));

					pendingFile.write(dos);
					
					pendingFile.status = Playlist.PlaylistFile.PlaylistFileStatus.DONE;
					
				} catch (IOException ioe1) {
					pendingFile.status = Playlist.PlaylistFile.PlaylistFileStatus.FAILED;
					throw ioe1;
					
				} finally {
					// Flush and close run on success and failure alike; an IOException from close
					// replaces any earlier one.
					if (dos != null) {
						try {
							dos.flush();
						} catch (IOException e) {
							throw e;
						} finally {
							dos.close();
						}
					}
				}

				//broadcast confirmation
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				// LocalBroadcastManager delivers only to filters that list every category on the
				// intent, so receivers must include CATEGORY_DEFAULT.
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error status and error broadcast below, which every
				// IOException falls through to.
				return;
				
			} catch (IOException ioe2) {
				throw ioe2;

			}

		} catch (IOException ioe2) {
			ioe2.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		//broadcast error
		broadcastError(filename, null);
	}


	
	/**
	 * Records the status and persists it to the shared preferences
	 * @param status value
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//save status value to shared preferences file
		
		final String spName = "com.velsafen.ajmal.adan.Audio57356.PlaylistManager";
		
		SharedPreferences prefs =
				 getSharedPreferences(spName, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the static status checks called from other
				// components see this value as soon as the method returns.
				editor.commit();
			}
		}
		
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent(); 
		intent.setAction(Audio57356_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		// Carries the current status field, so callers must call setStatus before broadcastError.
		intent.putExtra(Audio57356_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(Audio57356_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * 
	 * @return {@link Audio57356_PlaylistManager#currentPlaylist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper sharedPrefsCtx) {
		
		PlaylistStatus lastPlaylistManagerStatus = readStatus(sharedPrefsCtx);
		
		return lastPlaylistManagerStatus == PlaylistStatus.EXPANDING;
		
	}

	static boolean isLoadingOrExpanding(ContextWrapper sharedPrefsCtx) {
		//check persistent status in case app has been shut down
		
		PlaylistStatus lastPlaylistManagerStatus = readStatus(sharedPrefsCtx);
		
		// Reads the persisted status rather than the field, so the answer is available without a
		// running service instance.
		return lastPlaylistManagerStatus == PlaylistStatus.LOADING
				|| lastPlaylistManagerStatus == PlaylistStatus.EXPANDING;
		
	}

	static boolean isSavingOrExpanding(ContextWrapper sharedPrefsCtx) {
		
		PlaylistStatus lastPlaylistManagerStatus = readStatus(sharedPrefsCtx);
		
		return lastPlaylistManagerStatus == PlaylistStatus.SAVING 
				|| lastPlaylistManagerStatus == PlaylistStatus.EXPANDING;
		
	}


	@Override 
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		
		// While the status is SAVING, an in-progress file operation is left unmarked.
		if (status != PlaylistStatus.SAVING &&
			pendingFile != null && 				// pending job should have been released by now...
				(pendingFile.status == Playlist.PlaylistFile.PlaylistFileStatus.LOADING 
				|| pendingFile.status == Playlist.PlaylistFile.PlaylistFileStatus.SAVING)	
																				//force cancellation of pending ops
		) {
			pendingFile.status = Playlist.PlaylistFile.PlaylistFileStatus.CANCELLED;
		}
		
		if (expander != null &&
			(expander.state == Playlist.PlaylistBuilder.BuilderSourceKind.EXPANDING
				|| expander.state == Playlist.PlaylistBuilder.BuilderSourceKind.BUILDING)
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();		// perform specified action

		if (ACTION_LOAD.equals(action)) {
			// trying to LOAD
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											ONE_DAY);		// default maxAge: one day
			// Status is set to ERROR_LOADING before the broadcast, so the error carries that
			// value.
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				//broadcast an error
				broadcastError(filename, null);
				return;
			}
			
			Playlist importedPlaylist = loadPlaylist(filename, maxAgeInMillis);
			
			// Cancellation wins over a loaded result: nothing is stored as current playlist and an
			// error is broadcast instead.
			if (cancelled) {
				// broadcast cancellation
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				//broadcast an error
				broadcastError(filename, null);
				return;
			}
			else {
				if ((pendingFile != null && 
					 pendingFile.isLoading())
					 	|| (expander != null && expander.isCancelled())		
				) {
					// a pending operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					//broadcast an error
					broadcastError(filename, null);
					return;
				}
				else {
					if (importedPlaylist != null) {
						
						//broadcast PLAYLIST_LOADED
						if (importedPlaylist != null) {
							Intent loadIntent = new Intent(); 
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getCurrentPlaylist.
							currentPlaylist = importedPlaylist;
							
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, importedPlaylist.playlistId);
							broadcaster.sendBroadcast(loadIntent);
						}
		
					}
					else {	
						// playlist not loaded: file missing, stale or unreadable
						Intent loadIntent = new Intent(); 
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (for example NOT_FOUND or STALE) tells
						// receivers why nothing was loaded.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadIntent);
						return;
					}
				}
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			// trying to EXPAND
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist basePlaylist = getCurrentPlaylist();
			
			if (basePlaylist == null) {
				// Expanding needs a current playlist from an earlier load or expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				//broadcast an error
				broadcastError(null, null);
				return;
			}
			
			// Kept so cancellation and error broadcasts can name the base playlist.
			String basePlaylistId = basePlaylist.playlistId;					// for error reporting
	
			// Missing extras yield 0, which is not a valid resource id, so all four must be
			// supplied for getStringArray to succeed.
			int 	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int 	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int 	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int 	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
			String 	filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Only an empty filename disables saving; a null filename still reaches savePlaylist,
			// which then reports ERROR_SAVING.
			boolean saveAfterExpand = "".equals(filename) ? 		// filename empty => no save
										false						:
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			Playlist expandedPlaylist = null;
			if (cancelled) {
				// broadcast cancellation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				//broadcast an error
				broadcastError(null, basePlaylist.playlistId);
				return;
			}
			else {
				if (basePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(
								basePlaylist.playlistId,
								basePlaylist.name
					);
						
						if (expander != null) {
							String[] files  		= res.getStringArray(filesResId),
								     titles     	= res.getStringArray(titlesResId),
								     descriptions 	= res.getStringArray(descriptionsResId),
								     trackTypes 	= res.getStringArray(trackTypesResId);
							
							expander.description = basePlaylist.description;
							expander.creationDate = basePlaylist.creationDate;
							expander.source = basePlaylist.source;
							
							expander.sourceKind = basePlaylist.kind;
											
							expandedPlaylist = expander						// expand builder
													.expand(
															files,
															titles,
															descriptions,
															trackTypes
													)
												// ... and build (produces a Playlist object)
												.build();
						
						}
					
					}
				}
			}
			
			// Cancellation of the builder takes priority over any result it produced.
			if (expander != null && expander.isCancelled()) {

				// broadcast cancellation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				//broadcast an error
				broadcastError(null, basePlaylistId);

				return;
			}
			else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the base playlist, before currentPlaylist is replaced by the
					// expanded one.
					AudioService
								.onPlaylistExpanded(basePlaylist);
					
					if (expandedPlaylist != null) {

					//broadcast PLAYLIST_EXPANDED
						Intent expandIntent = new Intent(); 
						expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
						currentPlaylist = expandedPlaylist;			// overwrite current playlist image
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						broadcaster.sendBroadcast(expandIntent);
					}						
						
					// The save runs after the expanded playlist became current and its broadcast
					// went out, so a save error follows the success broadcast.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					//broadcast an error
					broadcastError(null, basePlaylistId);
					
					return;
				}
			}
			
		}
		
		else if (ACTION_SAVE.equals(action)) {
			// trying to SAVE
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves the static current playlist; if none has been loaded or expanded, this reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}


	/** 
	 * Intercepts cancel requests as soon as they are sent to the service,
	 * before queued intents are handled.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String 	action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the cancel intent arrives, so it reaches the
				// load or expand running on the worker thread; this is why the fields it touches
				// are volatile.
				cancelled = true;
				
				if (pendingFile != null) {
					pendingFile.status = Playlist.PlaylistFile.PlaylistFileStatus.CANCELLED;
					
				} if (expander != null) {		// expander instance field points to current expander
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, where the CANCEL branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
