/*
 * Drives one MediaPlayer on the main thread through Preparing, Playing, Paused and Stopped,
 * copying each change into the held playlist and a STATE_CHANGED broadcast. Start commands select
 * the action. A play for a playlist the service does not hold is parked in the waiting fields, and
 * the intent's load PendingIntent is fired; the manager's callbacks later post to the main thread,
 * where takePlaylist resumes the play. playTrack picks the data source (asset, cached file or
 * uri), goes foreground and prepares asynchronously. The listeners then start playback, advance on
 * completion and stop on error.
 */
package com.velsafen.ajmal.adan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist: assets from the app's assets, remote files from the audio cache
 * when downloaded, else streamed from their uri. Started with the play, pause, stop, previous and
 * next actions; bound by the screen, which reads its state and listens to its broadcasts.
 */
public class AudioService extends Service {
	/**
	 * A fresh service is Stopped. Preparing lasts from playTrack until the player reports
	 * prepared.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String TAG = "AudioService";
	private static final String ACTION_START = "com.velsafen.ajmal.adan.audio.action.START";
	private static final String EXTRA_TRACK_INDEX = "com.velsafen.ajmal.adan.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.velsafen.ajmal.adan.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velsafen.ajmal.adan.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_PLAYER_TYPE = "com.velsafen.ajmal.adan.extra.PLAYER_TYPE";
	/**
	 * Prefix of every broadcast sent here: TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED,
	 * POSITION_CHANGED and ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.velsafen.ajmal.adan.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** The cache file the screen switches the audio cache to. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running instance, for the playlist manager's hand-over; null while none runs. */
	private static AudioService instance;

	/** The index a play without a track index starts from when no track is current. */
	public int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** The track given to the player; null while stopped. */
	private AudioItem currentItem;
	/** Whether the player has prepared the current track. */
	private boolean trackLoaded;
	/**
	 * True only while the current track is a remote uri read straight from the network, not from
	 * the cache or the assets.
	 */
	private boolean streaming;
	private int playerType;
	/** A play that waits for its playlist to be loaded. */
	private boolean playWaiting;
	/**
	 * The parked play's playlist id and track index. A null id accepts the first playlist that
	 * arrives, and -1 stands for no index.
	 */
	private String waitingPlaylistId;
	private int waitingIndex = -1;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The static manager callbacks reach the service through this field.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
				NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// A null intent or an intent without an action is ignored, like START. START_NOT_STICKY
		// keeps the system from recreating the service after it is killed.
		if (action == null || ACTION_START.equals(action)) {
			// START only binds
			return START_NOT_STICKY;
		}
		// An intent without the player type keeps the last value, which is echoed in every
		// STATE_CHANGED.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (getPlayAction().equals(action)) {
			onPlayIntent(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// PREVIOUS and NEXT act only when the playlist reports that it moved; otherwise the
			// current track plays on untouched.
			if (playlist != null && playlist.moveToPrevious()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		stopForeground(true);
		// The field is cleared only while it still points here, so a newer instance that has
		// already registered stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * A play for another playlist than the one held (or with none held) waits: the playlist
	 * manager is asked to load it, and onPlaylistLoaded plays it.
	 */
	private void onPlayIntent(Intent intent)
	{
		// -1 means no index was given. play then resumes a paused track or picks the current or
		// start track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// With a playlist held, a null id plays from that playlist. With none held, any id, even
		// null, parks the play.
		if (playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId))) {
			playWaiting = true;
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			// Without a load intent, the play stays parked until the manager hands over a matching
			// playlist.
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "playlist load intent cancelled", e);
				}
			}
			return;
		}
		play(index);
	}

	/**
	 * The manager has loaded a playlist: a play waiting for it starts; a service without a playlist
	 * takes it, and starts it when autoplay is set.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		// the manager calls from its worker thread; the player lives on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				// The service may have been destroyed between post and run; the playlist is then
				// dropped.
				if (instance != null && playlist != null) {
					instance.takePlaylist(playlist, true);
				}
			}
		});
	}

	/** The manager has expanded the given base playlist: a play waiting for it starts. */
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				if (instance != null && playlist != null) {
					instance.takePlaylist(playlist, false);
				}
			}
		});
	}

	private void takePlaylist(Playlist loaded, boolean fromLoad)
	{
		// For example, a play waiting for "p1" at index 2 sets the playlist and plays track 2 when
		// "p1" arrives with 5 tracks. If "p1" arrives with 0 tracks, the play stays parked.
		if (playWaiting && (waitingPlaylistId == null || waitingPlaylistId.equals(loaded.playlistId))) {
			// a base playlist may hold no tracks yet: the play keeps waiting
			if (loaded.size() == 0) {
				return;
			}
			playWaiting = false;
			setPlaylist(loaded);
			play(waitingIndex);
		} else if (fromLoad && playlist == null) {
			// With no parked play, only a fresh load fills an empty service. An expansion, or a
			// load while a playlist is held, is ignored.
			setPlaylist(loaded);
			if (autoPlay) {
				play(-1);
			}
		}
	}

	/**
	 * Plays the track at index, or without one (-1) the current track or startIndex. The paused
	 * track is resumed rather than restarted.
	 */
	private void play(int index)
	{
		// Resuming needs the Paused state and either no index or the current index still naming
		// the same track as currentItem. Paused on track 3, play(3) resumes, while play(4) opens
		// track 4 from the start.
		boolean pausedHere = state == PlaybackState.Paused &&
			(index < 0 || index == playlist.getCurrentIndex() && AudioItem.isSameItem(currentItem, playlist.getItem(index)));
		if (pausedHere) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (index < 0) {
			// Falls back to startIndex when the playlist's current index is not valid.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
		}
		playTrack(index);
	}

	/** Opens the track at index and prepares it; it starts once prepared. */
	private void playTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The playlist's index moves before the track is opened, so a failed open still leaves it
		// pointing at this track.
		playlist.setCurrentIndex(index);
		// Reference comparison: replaying the same item object sends no TRACK_CHANGED, while an
		// equal copy does.
		boolean changed = item != currentItem;
		currentItem = item;
		trackLoaded = false;
		if (changed) {
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		}
		if (player == null) {
			player = newPlayer();
		} else {
			// reset returns the existing player to the idle state so that it accepts a new data
			// source.
			player.reset();
		}
		try {
			if (item.isAsset()) {
				// Asset uris are taken relative to the playlist's folder when it has one, so
				// folder "audio" and uri "a.mp3" open "audio/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ?
					playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player takes its own hold on the file during setDataSource, so closing the
				// descriptor here does not end playback.
				fd.close();
				streaming = false;
			} else {
				// A downloaded copy takes precedence over the network, and a track played from it
				// is not counted as streaming.
				String cachedPath = getCachedPath(item.uri);
				if (cachedPath != null) {
					player.setDataSource(cachedPath);
					streaming = false;
				} else {
					player.setDataSource(item.uri);
					streaming = item.isRemote();
				}
			}
		} catch (IOException e) {
			// An open failure releases the player, stops the service and broadcasts ERROR, while
			// the playlist keeps this track as current.
			Log.w(TAG, "cannot open " + item.uri, e);
			stopWithError();
			return;
		}
		setState(PlaybackState.Preparing);
		Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.velsafen.ajmal.adan.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(textIntent);
		// Going foreground before the asynchronous prepare keeps the service running while the
		// track loads. The notification is rebuilt for every track, so its text follows the
		// current title.
		startForeground(NOTIFICATION_ID, buildNotification());
		player.prepareAsync();
	}

	/** The downloaded file of a remote track, or null when the audio cache has none. */
	private static String getCachedPath(String uri)
	{
		// Only the map registered under CACHE_FILE is consulted. The entry must be flagged and its
		// file must exist, so a flagged entry whose file is gone falls back to the uri.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache != null && cache.contains(uri) && cache.getItem(uri).flagged) {
			String path = cache.getPath(uri);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private MediaPlayer newPlayer()
	{
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Setting trackLoaded here is what unlocks position, duration and seeking for
				// callers.
				trackLoaded = true;
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// the playlist's repeat and shuffle rules pick the next track
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
					playTrack(playlist.getCurrentIndex());
				} else {
					// With nothing to advance to, the player is released and the service asks to
					// end.
					stop();
				}
			}
		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
				intent.putExtra("com.velsafen.ajmal.adan.extra.SEEK_POSITION", mp.getCurrentPosition());
				broadcast(intent);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.w(TAG, "player error " + what + "/" + extra);
				stopWithError();
				// Returning true marks the error as handled, so the player does not also call the
				// completion listener.
				return true;
			}
		});
		return mediaPlayer;
	}

	private void pause()
	{
		// A pause while preparing or stopped is ignored, so the track still starts once it is
		// prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		// stopSelf ends the service only once no screen is bound. Until then it stays alive in the
		// Stopped state with no player.
		stopSelf();
	}

	/** Stops and reports that the current track could not be opened or played. */
	private void stopWithError()
	{
		// stop runs first, so the ERROR broadcast follows a STATE_CHANGED to Stopped.
		stop();
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra("com.velsafen.ajmal.adan.extra.ERROR_MESSAGE", getString(R.string.error_could_not_get_selected_item));
		broadcast(intent);
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}
		// With currentItem cleared, the next play always opens its track anew and sends
		// TRACK_CHANGED, even for the same item.
		currentItem = null;
		trackLoaded = false;
		streaming = false;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			// The playlist keeps a copy of the state, so code reading the playlist sees what the
			// service is doing.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra("com.velsafen.ajmal.adan.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// The default category is added so that receivers registered with it match every
		// broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** The now-playing text; a tap opens the playlist's screen as coming from the notification. */
	private Notification buildNotification()
	{
		Intent open;
		// Reached only from playTrack, where a playlist is held. A tap opens the playlist's own
		// screen when it names one, and the app's launch screen otherwise.
		if (playlist.className != null) {
			open = new Intent().setClassName(this, playlist.className);
		} else {
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		open.putExtra("fromNotification", true);
		// With request code 0 and FLAG_UPDATE_CURRENT, every track reuses one pending intent and
		// refreshes its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_play)
			.setContentTitle(getNowPlayingText())
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	public PlaybackState getPlaybackState() { return state; }
	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null) {
			// A newly set playlist takes on the service's current state, not the other way round.
			playlist.playerState = state;
		}
	}

	/** Whether a playlist handed over by onPlaylistLoaded starts playing by itself. */
	public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
	public boolean isTrackLoaded() { return trackLoaded; }
	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }
	public boolean isStopped() { return state == PlaybackState.Stopped; }
	public boolean isStreaming() { return streaming; }
	public AudioItem getCurrentItem() { return currentItem; }

	/** The current track's title, or its uri when it has none; "" when no track is loaded. */
	public String getNowPlayingText()
	{
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * Returns -1 until the player reports prepared, and again after a stop.
	 */
	public int getCurrentPosition() { return trackLoaded ? player.getCurrentPosition() : -1; }
	public int getDuration() { return trackLoaded ? player.getDuration() : -1; }

	public void seekTo(int position)
	{
		// Seeks made before the track is prepared are dropped, not queued.
		if (trackLoaded) {
			player.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	public String getPlayAction() { return "com.velsafen.ajmal.adan.audio.action.PLAY"; }
	public String getPauseAction() { return "com.velsafen.ajmal.adan.audio.action.PAUSE"; }
	public String getStopAction() { return "com.velsafen.ajmal.adan.audio.action.STOP"; }
	public String getPreviousAction() { return "com.velsafen.ajmal.adan.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.velsafen.ajmal.adan.audio.action.NEXT"; }
}
