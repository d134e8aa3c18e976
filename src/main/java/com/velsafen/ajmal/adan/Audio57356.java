/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and keeps the controls, seek bar and track list in step with broadcasts from
 * those services and from a playlist manager. onStart binds both services and registers three
 * local receivers. onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters, so the service references are only live between those two calls. When the playback
 * service connects, the activity's playlist is either handed to it or swapped for the service's
 * matching copy, and any pending auto-play is started. Context-menu choices route a track to
 * ringtone setting behind write-settings and storage permission checks, sharing, downloads, cache
 * control and track-info dialogs, while shuffle and repeat modes live in shared preferences.
 */
package com.velsafen.ajmal.adan;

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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistAdapter passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Audio57356 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. They share numbers with the
	 * permission request codes below, but the two sets travel through different callbacks and
	 * never meet.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * Stays -1 until onCreate finds this class in the activity class array; the share actions pass
	 * it to ActivityNames as the fallback text source.
	 */
	int activityIndex = -1;
	private int toolbarColor;
	/**
	 * These codes do two jobs: they are the set-as type handed to setAsWithPermission and also the
	 * request code given to requestPermissions, so onRequestPermissionsResult can tell which sound
	 * type to set.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; its result arrives in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Type and list position waiting on a permission answer. -1 means nothing is pending, and
	 * every dialog, result and cancel path puts both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * One toast reused by showMessage, so a new message replaces the text of the one showing
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyThemeColors replaces both during onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Bound turns true only inside onServiceConnected, while connecting is set just before
	 * bindService. onStart checks both so it never binds twice, and onStop unbinds if either is
	 * set, covering a bind that has not connected yet.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceConnecting = false;
	/**
	 * These flags decide which context-menu rows onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; with the first three false, only info, share and the cache
	 * actions appear.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	private boolean shareButtonVisible = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped by the blinker on each run to alternate the current-time label between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so posts from task callbacks run dialog
	 * changes on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent extra, -1 for none. Whichever of onServiceConnected or
	 * refreshPlaylistAdapter gets to it first plays it and resets it, so it is used once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Item whose info is being fetched for the progress dialog. It is saved in instance state so a
	 * recreated activity can restart the fetch.
	 */
	private AudioItem pendingTrackItem;
	/**
	 * Volatile because a stream-info failure callback writes it; isNewFailedUrl reads it to skip
	 * asking again for a url that just failed.
	 */
	volatile String lastFailedUrl;
	/**
	 * Connection for the playback service; all reconciliation between the activity's playlist and
	 * the service's playlist starts here.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is pulled from the binder's reference; the steps below and
			// syncPlaybackUi check it for null before use.
			Audio57356.this.audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			Audio57356.this.audioServiceBound = true;
			// The controls are synced before the playlist check so they show the service's current
			// state even when its playlist belongs to another screen.
			Audio57356.this.syncPlaybackUi();
			// A paused track of this playlist shows a blinking time, matching what the Paused
			// broadcast does.
			if (Audio57356.this.audioService != null && isPlaylistActive() &&
				Audio57356.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// Three cases. If the service has no playlist it takes this one with auto-play off. If
			// it holds an equal playlist, the activity and adapter adopt the service's instance so
			// index and shuffle order are shared. If it holds another playlist, nothing is handed
			// over.
			if (Audio57356.this.playlist != null && Audio57356.this.audioService != null) {
				Playlist activePlaylist = Audio57356.this.audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0) {
					Audio57356.this.audioService.setPlaylist(Audio57356.this.playlist);
					Audio57356.this.audioService.startIndex = 0;
					Audio57356.this.audioService.setAutoPlay(false);
				} else if (Audio57356.this.playlist.isSameAs(activePlaylist)) {
					Audio57356.this.playlist = activePlaylist;
					Audio57356.this.audioService.startIndex = 0;
					Audio57356.this.audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				// An explicit track from the intent wins over the plain start-of-list auto-play,
				// and both flags are cleared so a later reconnect does not start playback again.
				if (Audio57356.this.autoPlayTrack >= 0) {
					Audio57356.this.playTrackAt(Audio57356.this.autoPlayTrack);
					Audio57356.this.autoPlayTrack = -1;
					Audio57356.this.autoPlayOnStart = false;
				}
				else if (Audio57356.this.autoPlayOnStart) {
					Audio57356.this.playTrackAt(0);
					Audio57356.this.autoPlayOnStart = false;
				}
			}
			// Icons are drawn from the stored preference values, not from either playlist.
			Audio57356.this.updateShuffleIcon(getShuffleMode());
			Audio57356.this.updateRepeatIcon(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the service reference stays until onDestroy.
			Audio57356.this.audioServiceBound = false;
		}
	};
	private boolean cacheBound;

	/**
	 * Connection for the cache service; once connected it picks the shared cache file, merges this
	 * activity's file in and starts the sync task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			Audio57356.this.cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			Audio57356.this.cacheBound = true;

			// switch the service over to the shared cache file, saving the previous one first
			// Before merging, the service is switched to the shared cache file. The file it
			// currently holds is saved before it is closed, so its entries are not lost.
			if ("audio_cache.dat".length() > 0) {
				// An empty or missing current file name has nothing worth saving, so the save and
				// close steps are skipped in that branch.
				if (cacheService.cache != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.selectCacheFile("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFile);
							cacheService.closeCache(cacheService.currentFile);
							cacheService.selectCacheFile("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.selectCacheFile("audio_cache.dat", false);
				}
			}

			// merge this activity's own cache file into the shared one
			// The activity's own cache file is merged into the shared one only once. It is skipped
			// when it is already the file the service has open, since it would then be merged into
			// itself.
			if ("Audio57356_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio57356_cache.dat")
				&& !"Audio57356_cache.dat".equals(cacheService.currentFile)) {
				// The merge runs in the AudioCacheLoader service, not here; the MERGE_AND_DELETE
				// extra asks it to fold the named file into the open one.
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.velsafen.ajmal.adan.extra.FILENAME", "Audio57356_cache.dat");
				intent.putExtra("com.velsafen.ajmal.adan.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// The sync task starts only after the cache service is bound, because its background
			// loop reads cacheService and would skip all work if it were null.
			cacheTask = new PlaylistCacheSyncTask();
			cacheTask.activity = Audio57356.this;
			cacheTask.execute();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio57356.this.cacheBound = false;
			// The cache store reference is dropped along with the binding so nothing uses it after
			// the service goes away.
			Audio57356.this.cacheManager = null;
		}
	};
	/**
	 * Run by the RepeatingTask that startTimeBlink posts; each run flips the current-time label,
	 * which gives the paused-state blink.
	 */
	private RepeatingTask blinker =
		new RepeatingTask(new Runnable() {
			@Override
			public final void run()
			{
				// The label is looked up lazily by setCurrentTimeText, so it can still be null
				// when the blink first fires.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Moves the seek bar and current time once a second while playing. It reposts itself only
	 * while isPlaying is true, so pausing or stopping ends the loop without a removeCallbacks.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// -1 is the service's unknown-position value; the label then shows 0:00 and
					// the bar gets -1, which SeekBar clamps to its minimum.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velsafen.ajmal.adan.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.velsafen.ajmal.adan.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Applies results of playlist manager work: a loaded or expanded playlist replaces the current
	 * one, a failed load falls back to expanding, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, since it compares the
				// service's playlist with the old one; true when the service has none or is
				// playing this screen's list.
				boolean playlistMerged = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// The current modes are captured and written onto the loaded playlist, so the
				// user's shuffle and repeat choice overrides whatever was saved in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio57356_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist may already give the new list to the service while keeping its
					// position; the playlistMerged step below also covers a service that held no
					// playlist.
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the load path saves here; the expand request asks the manager to save
					// after expanding by itself.
					savePlaylistToFile();
					if (playlistMerged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The UI is resynced after the swap because isPlaylistActive now compares
					// against the new playlist object.
					syncPlaybackUi();

					if (audioService != null && isPlaylistActive()) {

						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMerged = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio57356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistMerged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist, so it never stays
				// running after an expand finishes.
				stopRefreshAnimation();
			} else if ("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {} else if ("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the exact name of a PlaylistStatus constant, since
				// valueOf rejects any other string.
				String statusString = intent.getStringExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expand error has UI to undo; load and save errors are ignored
						// here.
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

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when a saved playlist file exists; it turns on the refresh action, the save in onStop
	 * and the reload checks in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch not opened from a notification, and cleared once playback is
	 * started or declined.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set while the activity is being kept across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; it is saved across recreation.
	 */
	private boolean actionProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; true whenever a saved playlist exists.
	 */
	private boolean needRefreshAction;

	/**
	 * Contents of the track-info dialog, kept in fields and instance state so onPrepareDialog can
	 * refill the dialog after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's text, read live in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;

	private AudioServiceReceiver audioServiceReceiver;
	TrackInfoTask infoTask;
	private AudioCacheService cacheService;
	/**
	 * False for a null url or one equal to the last failed lookup, so a stream whose stats failed
	 * is shown at once without a second fetch.
	 */
	private boolean isNewFailedUrl(String identUrl)
	{
		return identUrl != null && !identUrl.equals(lastFailedUrl);
	}

	/**
	 * Records the pending request, then either asks for storage permission or, when it is already
	 * granted, maps the request code to a RingtoneManager type and starts the work. Example:
	 * setAsType 3 with permission granted calls startSetRingtone with TYPE_ALARM and clears the
	 * pending fields.
	 */
	private void setAsWithPermission(int setAsType, int indx)
	{
		pendingRingtoneType = setAsType;
		pendingItemIndex = indx;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the dialog is shown first and the
			// request is only sent if the user taps OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// The positive button asks for the permission using the pending type
							// as request code; negative, any other button and cancel all drop the
							// pending request.
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio57356.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;

							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingRingtoneType = -1;
							pendingItemIndex = -1;

						}
					}
				);
			} else {
				// No rationale needed, so the request goes straight out; its answer comes back to
				// onRequestPermissionsResult with setAsType as the code.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					setAsType);
			}
		} else {
			switch (setAsType) {
				case PERMISSION_REQUEST_RINGTONE:
					startSetRingtone(indx, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					startSetRingtone(indx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					startSetRingtone(indx, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancel has
	 * its own listener so a back press also clears pending state.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// The request code tells which sound type was asked for, and the saved pending index tells
		// which track. The permission is granted only when the first result says so; an empty
		// result array counts as denial.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length >0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length >0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length >0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared after every outcome, granted or not, so an old request can never be replayed
		// later.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows a dialog that sends the user to the system write-settings screen for this package; the
	 * pending request is picked up again in onActivityResult.
	 */
	private void requestWriteSettings(int setAsType, int indx)
	{
		pendingRingtoneType = setAsType;
		pendingItemIndex = indx;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open on this app's own
							// toggle.
							intent.setData(Uri.parse("package:com.velsafen.ajmal.adan"));
							startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;

					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					pendingRingtoneType = -1;
					pendingItemIndex = -1;

				}
			}
		);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and phone hardware for ringtones. Each failed check shows a toast and returns, and
	 * only when all pass does SetRingtoneService get the item, folder and type.
	 */
	private void startSetRingtone(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				// An invalid index gives a null item, which falls through to the
				// could-not-get-item toast below.
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.streamInfo.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSetAsTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// A device with no phone radio cannot take a ringtone, but notification and
					// alarm sounds are still allowed.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The copy and register work happens in SetRingtoneService; the folder is sent
					// too so it can find the item's file.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velsafen.ajmal.adan.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.velsafen.ajmal.adan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velsafen.ajmal.adan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// getSetAsTypeName throws for unknown types, but every caller passes one of the three
		// RingtoneManager constants it handles.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	PlaylistCacheSyncTask cacheTask;

	/**
	 * Background pass that brings cache entries in line with files on storage and with the
	 * playback state, returns whether anything changed, and refreshes the list if so.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since both callbacks read everything through this reference.
		 */
		Audio57356 activity;

		@Override
		protected final Object doInBackground(Object[] parms)
		{
			boolean changed = false;
			boolean havePlaylist = activity.playlist != null;
			boolean haveCache = activity.cacheService != null;
			if (havePlaylist && haveCache) {
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still counts, because the pass only checks whether files
				// exist.
				boolean storageExists = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean wifiOnly = NetworkPrefs.isWifiOnly();
				if (activity.audioService != null) {
					// With an active playlist the service's current item is compared against each
					// row; otherwise an empty item stands in, and since playlistActive is false
					// sameItem is never acted on.
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistActive) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					// The loop checks isCancelled on every item, so the cancel in onStop ends it
					// within one item.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							// Uris are normalized and compared case-insensitively, so spelling
							// differences in the same address still match the playing item.
							boolean sameItem = currentItem != null &&
								playlistItem.uri != null &&
								currentItem.uri != null &&
								AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(
									AudioItem.normalizeUri(currentItem.uri));
							// fix flagged entries that don't match the local files
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								// Example: an unflagged DOWNLOADED entry whose file was deleted is
								// reset to NONE, while one whose file is present gets flagged;
								// either way changed becomes true so the list is redrawn.
								if (cacheItem.flagged) {
									// if flagged, file should exist
									if (!storageExists || !activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if not flagged but downloaded, flag it if file is on storage,
									// otherwise reset the download status to none
									if (storageExists && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The status is read from the entry fetched above, so it reflects
								// the entry as it was before the flag and state edits just made.
								CacheItem.CacheState status = cacheItem.state;

								// With the wifi-only setting on, a queued entry is passed to
								// downloadFile, but only when it is downloadable and not a live
								// stream.
								if (wifiOnly && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.streamInfo.isLive()) {
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark on any row that is not the
									// current item of the active playlist is left over, so it is
									// set to STOPPED.
									if (!playlistActive || !sameItem) {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's state is taken from the service: streaming or
							// playing when playing, paused when paused; a stopped service leaves
							// it as is.
							if (playlistActive && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// Without a playback service only the file checks run, since there is no
					// current item to compare.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							// fix flagged entries that don't match the local files
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.flagged) {
									// if flagged, file should exist
									if (!storageExists || !activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if not flagged but downloaded, flag it if file is on storage,
									// otherwise reset the download status to none
									if (storageExists && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds; the list is only redrawn
			// for a live task that changed something.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, picks auto-play, and either loads a
	 * saved playlist, builds one from resources, or waits for a manager job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio57356_activity_title);
		// The music controls come from a stub; with View.NO_ID the inflated layout keeps its own
		// ids, which the findViewById calls below rely on.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id declared in their own layout.
			controlsStub.setInflatedId(View.NO_ID);

			// If inflation yields nothing the stub is hidden, and the later null checks skip the
			// missing buttons.
			if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so item changes do not trigger a full
		// relayout of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The class array holds names relative to the package, so each entry is prefixed before
		// comparing. Example: an entry Audio57356 matches com.velsafen.ajmal.adan.Audio57356 and
		// sets activityIndex to its position.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			for (int i = 0, count = classNames.length; i < count; i++) {
				if (className.equals(packageName + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// Stays true unless a pending track-info item was restored; it feeds the max-age choice in
		// the load call below.
		boolean noTrackInfo = true;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here mirror those written in onSaveInstanceState.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) noTrackInfo = false;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is put back in the title view at once so the label is right
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is for a fresh launch only; a recreation or a tap on the playback notification
		// leaves the current playback alone.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When no manager job is running, a saved playlist is loaded asynchronously and arrives
		// through the playlist receiver; otherwise a playlist is built from the resource arrays at
		// once.
		if (!Audio57356_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while track info is being shown or fetched, otherwise one day.
				loadPlaylist(showingTrackInfo || !noTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// The name, source kind and resource arrays identify this screen's playlist, and
				// the modes come from stored preferences.
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.name = "Audio57356/playlist_447378_437239_57356";
				builder.sourceKind = Playlist.PlaylistBuilder.BuilderSourceKind.RESOURCE_ARRAYS;
				Resources res = getResources();
				// The four arrays are read as parallel lists: files, titles, descriptions and
				// track types.
				builder.addTracks(res.getStringArray(R.array.Audio57356_track_files),
					res.getStringArray(R.array.Audio57356_track_titles),
					res.getStringArray(R.array.Audio57356_track_descriptions),
					res.getStringArray(R.array.Audio57356_track_types));
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// The adapter gets the built playlist right away, and with a bound service this
				// also runs the auto-play check.
				refreshPlaylistAdapter();

			}
		} else {
			// Only a fresh create recomputes these flags; a recreated activity keeps the values
			// restored above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
			}
			// If the spinner's menu item does not exist yet, startRefreshAnimation marks it
			// pending for onCreateOptionsMenu.
			if (Audio57356_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad slot is filled here and again from onDelayedAdLoad.
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Rotation is stored in lastRotation.
			lastRotation = display.getRotation();
		}

		// White is the no-color-given value in applyThemeColors, so the theme's toolbar color is
		// used until the real swatch arrives.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Cancels any running info fetch and drops the track item and service reference; the services
	 * were already unbound in onStop.
	 */
	@Override
	protected void onDestroy()
	{

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	private static boolean enabled = true;

	/**
	 * Builds the two dialogs: the track-info view is inflated once and kept in trackInfoView for
	 * onPrepareDialog to fill, and the progress dialog cancels the fetch when dismissed.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear showingTrackInfo so a later rotation does
							// not reopen the dialog.
							showingTrackInfo = false;
						}
					}
				);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Canceling the progress dialog also cancels the fetch and drops the
							// pending item, and removeDialog makes the next showDialog build a
							// fresh instance.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					}
				);

				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section of heading, divider line and text is shown only when its
	 * value is non-empty. For the progress dialog, the fetch that suits the pending item is
	 * started here, so showDialog alone begins it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		AudioItem item;
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A missing or empty title shows the no-title text rather than an empty
						// line.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the text is laid out;
							// scrolling earlier would be limited by the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GET_TRACK_INFO_DIALOG:
				item = pendingTrackItem;
				if (item != null) {
					// Live streams use StreamInfoTask for listener stats unless this url just
					// failed, in which case the dialog opens at once with empty stats.
					if (item.streamInfo.isLive()) {
						if (isNewFailedUrl(item.uri)) {
							pendingTrackItem = item;

							StreamInfoTask.StreamInfoCallback infoCallback =
								new StreamInfoTask.StreamInfoCallback() {
									@Override
									public void onInfoReady(AudioItem item, ListenerStats listenerStats, String statsUrl)
									{
										Audio57356.this.showStreamTrackInfo(item, listenerStats);
									}

									@Override
									public void onInfoFailed(AudioItem item, ListenerStats listenerStats, String statsUrl)
									{
										// The failing stats url is stored, and the dialog still
										// opens with empty stats.
										lastFailedUrl = statsUrl;
										Audio57356.this.showStreamTrackInfo(item, ListenerStats.empty());
									}
								};
							StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {

							showStreamTrackInfo(item, ListenerStats.empty());
						}
					} else {
						pendingTrackItem = item;

						UrlInfoTask.UrlInfoCallback infoCallback =
							new UrlInfoTask.UrlInfoCallback() {
								@Override
								public void onInfoReady(AudioItem item)
								{
									infoTask = null;
									Audio57356.this.showTrackInfo(item);
								}

								@Override
								public void onInfoFailed(AudioItem item)
								{
									infoTask = null;
									Audio57356.this.showTrackInfo(item);
								}
							};
						// Bundled assets are opened through the AssetManager with the playlist
						// folder as prefix. Example: folder audio and uri a.mp3 open audio/a.mp3.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
							infoTask = assetInfoTask;
							try {
								String from = item.uri;
								String path = playlist.folder;
								if (path != null && !"".equals(path)) {
									from = path + "/" + from;
								}

								AssetFileDescriptor assetFd = getAssets().openFd(from);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								infoTask = null;

								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run()
										{
											removeDialog(GET_TRACK_INFO_DIALOG);
											showStreamTrackInfo(item,
												ListenerStats.empty());
										}
									});
								}
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(infoCallback);
							infoTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed again through a posted step.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu rows from the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// OFF is the default row, used for any mode other than the two named cases.
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio57356_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Static, so all instances share one checker.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Broadcasts are dropped unless this activity's playlist is the service's current one, so
	 * playback started by another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive()) return;

			if ("com.velsafen.ajmal.adan.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.velsafen.ajmal.adan.extra.STATE");
				// The state extra must be the exact name of a PlaybackState constant, since
				// valueOf rejects any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:

						// The seek bar may have been nulled in onStop, so it is looked up again
						// before reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop the title is blanked, unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:

						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list so the rows' playing and paused markers
				// follow it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velsafen.ajmal.adan.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.velsafen.ajmal.adan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.velsafen.ajmal.adan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.velsafen.ajmal.adan.extra.NOW_PLAYING_TEXT");
				// Empty text means no track; while stopped, a non-empty text is blanked unless the
				// title already shows the no-track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.velsafen.ajmal.adan.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.velsafen.ajmal.adan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velsafen.ajmal.adan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Returning from the write-settings screen: if the permission is now granted the pending
	 * request moves on to the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent)
	{
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						setAsWithPermission(pendingRingtoneType, pendingItemIndex);
					}
				} else {

					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist and its current index to the service. Prev and next go through the
	 * service when this playlist is the one playing; otherwise they only move the playlist's own
	 * cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index is read after setPlaylist; a null playlist sends index 0.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.velsafen.ajmal.adan.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.velsafen.ajmal.adan.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button flips between the two modes and shows a toast naming the new
				// one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {

				// The repeat button cycles OFF to one track to all tracks and back to OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds share text from an item: the title with artist, album and year in parentheses, then
	 * the uri for remote items. Example: title Song, artist A, album B and a local file give Song
	 * (A, B) inside the listening_to text.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// With no title the uri alone is used, and with neither the text stays empty.
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The menu item id carries the track position and the group id picks the action; groups 1 to 4
	 * and 6 match the rows onCreateItemContextMenu adds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent intent;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound types need the write-settings permission first and the storage
					// permission second, so canWriteSettings decides which of the two steps comes
					// first.
					if (ringtoneMenuEnabled) {
						// defer check to runtime
						if (canWriteSettings()) {
							setAsWithPermission(PERMISSION_REQUEST_RINGTONE, index);
						} else {
							requestWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						// defer check to runtime
						if (canWriteSettings()) {
							setAsWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						} else {
							requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						// defer check to runtime
						if (canWriteSettings()) {
							setAsWithPermission(PERMISSION_REQUEST_ALARM, index);
						} else {
							requestWriteSettings(PERMISSION_REQUEST_ALARM, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = getListeningText(audioItem);

								// If the item gives no text, the share falls back to naming this
								// screen.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
										ActivityNames.getActivityName(this, activityIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						// Download-then-play: a PLAY intent with index, playlist id and manager
						// prefix is wrapped in a PendingIntent that the cache service fires once
						// the file is ready, along with a PendingIntent that reloads the playlist
						// first.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {

							// Fresh request codes from RequestCodes keep each PendingIntent
							// distinct, so one created for another track does not replace this
							// one.
							int requestCode = RequestCodes.next();
							String playTitle = audioItem.title;

							intent = new Intent("com.velsafen.ajmal.adan.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.velsafen.ajmal.adan.extra.TRACK_INDEX", index);
							intent.putExtra("com.velsafen.ajmal.adan.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.velsafen.ajmal.adan.extra.PLAYLIST_ID", playlist.playlistId);
							}
							intent.putExtra("com.velsafen.ajmal.adan.extra.PLAYLIST_MANAGER_PREFIX", Audio57356_PlaylistManager.getPrefix());
							if (playTitle != null && !playTitle.isEmpty()) {
								intent.putExtra("com.velsafen.ajmal.adan.extra.TITLE", playTitle);
							}

							Intent loadIntent = Audio57356_PlaylistManager.newLoadIntent(this, "Audio57356_playlist.json");
							intent.putExtra("com.velsafen.ajmal.adan.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent that starts the service.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {

									intent = new Intent("com.velsafen.ajmal.adan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY", true);
									intent.putExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
							// Plain download without auto-play, with the same bound or intent
							// split as above.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {

								intent = new Intent("com.velsafen.ajmal.adan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:

					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (cacheService.cache != null && itemUri != null && itemUri.length() > 0) {
								CacheItem.CacheState status = cacheService.cache.getStatus(itemUri);
								// only queued or running downloads can be cancelled
								if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
									// The cancel goes to FileDownloader with the uri, a timestamp
									// and the current cache file name so it can update that file's
									// entry.
									Intent cancelIntent = new Intent("com.velsafen.ajmal.adan.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", itemUri);
									cancelIntent.putExtra("com.velsafen.ajmal.adan.extra.TIMESTAMP",
										System.currentTimeMillis());
									cancelIntent.putExtra("com.velsafen.ajmal.adan.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFile);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case 14:
				case 15:

					// Both groups play the chosen row.
					playTrackAt(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop only act when this playlist is the one playing and the chosen
					// item can be played.
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Restart seeks the playing track back to zero when this playlist is active,
					// and in both cases resets the saved progress for that row.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(index),
									0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(index),
								0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Removes the cached file for the row, directly when bound or through a DELETE
					// intent.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {

								intent = new Intent("com.velsafen.ajmal.adan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Only the pending item is set here; onPrepareDialog for the progress
							// dialog starts the actual fetch.
							pendingTrackItem = audioItem;

							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the list's scroll position and player state for refreshPlaylistAdapter to restore, and
	 * ends the configuration-change mark.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Pins the share item, keeps the refresh item only while a saved playlist exists, and starts a
	 * spinner that was requested before the menu was built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (actionProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Repeat rows need a playlist and are consumed; shuffle rows change the mode and then report
	 * unhandled, so the call also reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The list position is saved before expanding so the refreshed list reopens at the
			// same row.
			saveListPosition();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();

		} else if (id == R.id.share) {
			String audioText = "";
			// Share text comes from the service's loaded track when there is one, else from the
			// playlist's current row, else from this screen's name.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					audioText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (audioText.length() > 0) audioText += " ";
					audioText += currentItem.uri;
				}
			} else if (playlist != null &&
				playlist.getCurrentIndex() != -1) {
				audioText = getListeningText(playlist.getCurrentItem());
			}

			if (audioText.length() == 0) {
				audioText = getString(R.string.listening_to,
					ActivityNames.getActivityName(this, activityIndex));
			}

			Intent shareIntent =
				new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);

			startActivity(shareIntent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else {
			handled = false;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * On return from the background a saved playlist may have changed: an EXPANDED status starts a
	 * fresh expand and a SAVED one reloads with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();
			PlaylistStatus status = Audio57356_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	/**
	 * Marks the coming recreation as a configuration change before the superclass result is
	 * returned.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True only when both exist and the service is playing a playlist equal to this one by
	 * isSameAs.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService == null || playlist == null) return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The dialog's scroll offset is read live from its view, since trackInfoScrollY only changes
	 * here and on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services if not bound and registers the three receivers, then syncs the controls;
	 * until the service connects they show the idle state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		// Marked as connecting before the bind so a second onStart or playTrackAt does not bind
		// again.
		if (!audioServiceBound && !audioServiceConnecting) {
			audioServiceConnecting = true;
			Intent getServiceIntent = new Intent("com.velsafen.ajmal.adan.audio.action.START",
				null, this, AudioService.class);
			getServiceIntent.putExtra("com.velsafen.ajmal.adan.extra.PLAYER_TYPE", 0);
			bindService(getServiceIntent, audioServiceConnection,
				BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.velsafen.ajmal.adan.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters it and nulls the field so
		// the next start registers a new one.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.velsafen.ajmal.adan.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.velsafen.ajmal.adan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.velsafen.ajmal.adan.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.velsafen.ajmal.adan.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.velsafen.ajmal.adan.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
				new IntentFilter("com.velsafen.ajmal.adan.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.velsafen.ajmal.adan.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
				new IntentFilter("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
	 * unbinds both services and unregisters all receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio57356_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || audioServiceConnecting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceConnecting = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink restarts when the service reconnects on the next start.
		stopTimeBlink();
		// View references are dropped so the lazy lookups find the views again next time.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A non-white title color becomes the controls' background, and the base text color then sets
	 * the icon and text colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int baseTextColor)
	{
		if (titleTextColor != Color.WHITE) {
			toolbarColor = titleTextColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(baseTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for anything else.
	 */
	private String getSetAsTypeName(int setAsType)
	{
		int resId;
		switch (setAsType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setAsType);
		}
		return getString(resId);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place in the track that is
	 * playing. Example: the service is on item X at index 2 and X sits at index 4 in the new list,
	 * so index 4 becomes current before the swap.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.ensureLoaded runs before the fields are compared.
				Playlist.ensureLoaded();

				// The activity's own playlist, not the new one, is compared field by field with
				// the service's; a match means nothing needs remapping.
				boolean samePlaylist =
					playlist == servicePlaylist ||
						playlist != null
							&& ObjectUtils.equal(servicePlaylist.source, playlist.source)
							&& ObjectUtils.equal(servicePlaylist.playlistId, playlist.playlistId)
							&& ObjectUtils.equal(servicePlaylist.savedRepeatMode, playlist.savedRepeatMode)
							&& ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
							&& ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
							&& ObjectUtils.equal(servicePlaylist.autoPlay, playlist.autoPlay)
							&& ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.lastAdvance, playlist.lastAdvance)
							&& ObjectUtils.equal(servicePlaylist.items, playlist.items)
							&& ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
				if (!samePlaylist) {
					// If the service is playing some other playlist, the new one is not handed
					// over at all.
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int newIndex = servicePlaylist.getCurrentIndex();
					// The index is searched again when the service has none or its item at that
					// index is not the one playing.
					if (newIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						// find the playing item in the new playlist, first by identity, then by uri
						AudioItem currentItem = audioService.getCurrentItem();
						// The search tries object equality first, then a case-insensitive uri
						// match; -1 remains if neither finds the item.
						newIndex = -1;
						if (currentItem != null) {
							int i, count;
							if (newPlaylist.items != null) {
								for (i = 0, count = newPlaylist.items.size(); i < count; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										newIndex = i;
										break;
									}
								}
							}
							if (newIndex == -1) {
								String audioUri = currentItem.uri;
								if (newPlaylist.items != null && audioUri != null) {
									for (i = 0, count = newPlaylist.items.size(); i < count; i++) {
										if (audioUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											newIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// A search that found nothing leaves the new playlist's own current index as
					// it was.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right marker.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Fills the dialog fields for a stream. The shared empty stats object, matched by identity, or
	 * null gives only the title; real stats add the stream name after a blank line and a block of
	 * listener figures.
	 */
	private void fillStreamTrackInfo(AudioItem audioItem, ListenerStats listenerStats)
	{
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = listenerStats.getStreamName().length() > 0 ?
				audioItem.title + lineSeparator + lineSeparator + listenerStats.getStreamName() : audioItem.title;

			// A non-zero online value selects the online text, zero the offline text.
			String shoutcastText = getString(listenerStats.online != 0 ? R.string.metadata_status_online :
				R.string.metadata_status_offline);
			shoutcastText += lineSeparator +
				getString(R.string.metadata_current_listeners,
					listenerStats.currentListeners, listenerStats.totalListeners);
			shoutcastText += lineSeparator +
				getString(R.string.metadata_peak_listeners,
					listenerStats.peakListeners);
			shoutcastText += lineSeparator +
				getString(R.string.metadata_max_listeners,
					listenerStats.maxListeners);
			shoutcastText += lineSeparator +
				getString(R.string.metadata_bitrate,
					listenerStats.bitrate);
			trackInfoShoutcast = shoutcastText;
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Streams have no artist, album or year, so those sections are hidden by their empty
		// values.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showStreamTrackInfo(final AudioItem item, final ListenerStats listenerStats)
	{
		// The task and pending item are cleared at once, and the dialog switch is posted so it
		// runs on the main thread.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					Audio57356.this.fillStreamTrackInfo(item, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Copies the fetched tags into the dialog fields and swaps the progress dialog for the info
	 * dialog on the main thread; a null shoutcast value hides that section.
	 */
	private void showTrackInfo(AudioItem audioItem)
	{
		trackInfoTitle = audioItem.title;
		trackInfoArtist = audioItem.artist;
		trackInfoAlbum = audioItem.album;
		trackInfoYear = audioItem.year;
		trackInfoShoutcast = null;
		trackInfoDescription = audioItem.description;
		infoTask = null;

		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					showTrackInfo();
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	private void showTrackInfo()
	{
		// The dialog starts at the top and is marked as showing so a rotation reopens it.
		trackInfoScrollY = 0;
		showingTrackInfo = true;
	}

	private Playlist playlist;

	private CacheStore cacheManager;

	/**
	 * Sequential mode shows the plain icon in the inactive color; shuffle only recolors the
	 * current image to the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets shuffle on both playlists and stores it. The service's copy takes the activity's new
	 * order when sizes match, so both lists play the same order; otherwise it reshuffles itself.
	 * Example: a five-entry order and five service items are copied.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;

				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						// A service playlist with no items counts as matching, so the order is
						// copied.
						boolean sameSize = servicePlaylist.items == null ||
							servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size();
						if (sameSize) {
							servicePlaylist.shuffleOrder =
								new ArrayList<>(playlist.shuffleOrder);
							copied = true;
						}
					}
				}
				if (!copied) {
					servicePlaylist.reshuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after reads the new
				// value.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showMessage(msg);
		}
	}

	/**
	 * Off and any unknown mode show the plain icon in the inactive color; all-tracks and one-track
	 * use the active color, with a separate icon for one-track.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, redraws the icon, stores the
	 * mode and shows a toast only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showMessage(msg);
		}
	}

	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot and the intent
	 * carries only the file name, so the slot must be set before the service starts.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.action.SAVE", null,
			this, Audio57356_PlaylistManager.class);

		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.FILENAME", "Audio57356_playlist.json");
		Audio57356_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// NO_POSITION, meaning no row is fully visible, is stored as row 0. The player state
			// and current index are saved along with it.
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Example: a list scrolled to show row 7 fully at the top stores listIndex 7, while a
			// list with no fully visible row stores 0.
			if (visiblePosition == RecyclerView.NO_POSITION) visiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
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
	 * Creates or updates the adapter, scrolls to the saved row, then handles any pending auto-play
	 * once both the playlist and the service exist.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItemIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = true;
				if (playlist != null &&
					!playlist.isSameAs(audioService.getPlaylist()))
					samePlaylist = false;
				// Because && binds tighter, playback starts when the service is stopped, or when
				// it is paused on another playlist; a paused track of this same list is left
				// alone.
				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returns before clearing autoPlayOnStart, so only a real auto-play attempt
				// consumes the flag.
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = true;
				if (playlist != null &&
					!playlist.isSameAs(audioService.getPlaylist()))
					samePlaylist = false;
				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			// Cleared once the auto-play check has run with a bound service, whether or not a
			// track started.
			autoPlayOnStart = false;
		}

	}

	/**
	 * A fixed preference file, not one named after this class, holds the shuffle and repeat modes.
	 */
	private SharedPreferences getActivityPrefs()
	{
		return getSharedPreferences("com.velsafen.ajmal.adan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored value defaults to SEQUENTIAL, so the playlist and service fallbacks only run if
	 * no preferences object is returned; a stored name must match a constant or valueOf throws.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Mirrors getShuffleMode with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterward. A
	 * track-less builder result is placed in the manager's static slot as a template, the array
	 * ids go in the intent, and the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio57356_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.name = "Audio57356/playlist_447378_437239_57356";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio57356_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57356_track_files);
		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57356_track_titles);
		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio57356_track_descriptions);
		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio57356_track_types);

		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.FILENAME", "Audio57356_playlist.json");
		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();

	}

	/**
	 * Asks the manager to load the saved file; a saved copy older than maxAge is treated as not
	 * loaded. Example: DAY_IN_MILLIS is 86,400,000 ms, while 0 is passed when track info is being
	 * restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.velsafen.ajmal.adan.Audio57356.PlaylistManager.action.LOAD", null,
			this, Audio57356_PlaylistManager.class);

		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.FILENAME", "Audio57356_playlist.json");
		intent.putExtra("com.velsafen.ajmal.adan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);

	}

	private String statusText;
	/**
	 * Before Android M apps may write settings without this permission, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}
	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * With no refresh item yet, the request is stored in actionProgressPending and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		boolean postPending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			postPending = false;
		}
		actionProgressPending = postPending;
	}
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		actionProgressPending = false;
	}

	/**
	 * Looks up the seek bar again, then either enables it with duration, position, times, title
	 * and a seek listener for an active playlist, or resets every control to the idle state.
	 */
	private void syncPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isActive = audioService != null && isPlaylistActive();
			if (isActive) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {

					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when nothing meaningful is shown, so an error
					// message set by a broadcast stays visible.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String seekPositionText = "";
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						seekPositionText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						seekPositionText = "0:00";
					}
					setCurrentTimeText(seekPositionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ?
						TimeFormatter.format(duration) : "0:00");

					// Starts the once-a-second progress loop only while playing; the Paused and
					// Stopped states rely on it not reposting.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {

					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags move playback, and only when this playlist is the one
						// playing; the time label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (Audio57356.this.isPlaylistActive())
								audioService.seekTo(progress);

							Audio57356.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private View trackInfoView;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView totalTimeView;

	/**
	 * The running flag stops a second call from posting the task again while it is already
	 * scheduled.
	 */
	private void startTimeBlink()
	{
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
				blinker.running = true;
			}
		}
	}

	private void stopTimeBlink()
	{
		// Needs the label to exist; afterward the label is forced visible, since the blink may
		// have left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lazy lookup because onStop can null the view and the receivers may fire before any lookup.
	 */
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later checks
	 * still see the latest title.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void showMessage(String s)
	{
		if (s != null && s.length() > 0) {
			if (toast == null) {
				// Created once with empty text; setText reuses it for every message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and this playlist is active. Example: another screen's
		// track playing gives playing true but active false, so the play button stays visible.
		boolean active = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColors(int baseTextColor)
	{
		// Color.WHITE means no color was supplied, so the active color is taken from the toolbar
		// theme. A theme id of 0 leaves the previous color in place.
		if (baseTextColor == Color.WHITE) {
			int themeId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				baseTextColor = ThemeUtils.getStyleColor(ThemeUtils.getStyle(this, themeId));
				activeColor = baseTextColor;
			}
		} else {
			activeColor = baseTextColor;
		}
		// The inactive color is the toolbar theme's contrast for the active color; without a theme
		// id it equals the active color.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.getStyle(this, themeId), activeColor);
		}

		// Play, pause, prev, next and the time and title texts use the active color, while the
		// shuffle and repeat indicators start inactive until their update methods recolor them.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * False for a missing service or an empty name; otherwise the service's cache path for the
	 * name is checked on disk.
	 */
	private boolean cacheFileExists(String cacheFileName)
	{
		boolean exists = false;
		if (cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
			exists = new File(cacheService.getCachePath(cacheFileName)).exists();
		}
		return exists;
	}

	@Override
	public final void onItemClicked(int position)
	{
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) return;
		playTrackAt(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index, reads the item from the adapter's playlist, and, when
	 * both item and service exist, starts the track through a play intent.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			Playlist adapterPlaylist = adapter.playlist;
			if (adapterPlaylist != null) {
				audioItem = adapterPlaylist.getItem(position);
			}
		}

		if (audioItem != null && audioService != null) {
			// The service gets this playlist with auto-play off before the play intent names the
			// index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

			playTrackIntent.putExtra("com.velsafen.ajmal.adan.extra.TRACK_INDEX", position);
			this.startService(playTrackIntent);

			// The title view is dropped so the next title update looks it up again.
			trackTitleView = null;
			// If the service is not bound yet the same play intent is used to bind, and the UI
			// syncs on connection; otherwise it syncs now.
			if (!audioServiceBound) {
				audioServiceConnecting = true;
				bindService(playTrackIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
			} else {

				syncPlaybackUi();
			}
		}
	}

	/**
	 * Adds rows whose group ids match onContextItemSelected, with the position as item id: 6 for
	 * info when the item exists, then 1 to 4 by their flags, with ringtone also requiring phone
	 * hardware.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu,
											  int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);

			if (trackItem != null) {
				contextMenu.setHeaderTitle(trackItem.title);
				contextMenu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}

		}
	}
}
