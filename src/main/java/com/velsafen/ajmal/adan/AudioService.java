package com.velsafen.ajmal.adan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: the playback service. */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	public int startIndex;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	public static void onPlaylistLoaded(Playlist playlist)
	{
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
	}

	public PlaybackState getPlaybackState() { return state; }
	public Playlist getPlaylist() { return playlist; }
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public void setAutoPlay(boolean autoPlay) { }
	public boolean isTrackLoaded() { return false; }
	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }
	public boolean isStopped() { return state == PlaybackState.Stopped; }
	public boolean isStreaming() { return false; }
	public AudioItem getCurrentItem() { return null; }
	public String getNowPlayingText() { return ""; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int position) { }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public String getPlayAction() { return "com.velsafen.ajmal.adan.audio.action.PLAY"; }
	public String getPauseAction() { return "com.velsafen.ajmal.adan.audio.action.PAUSE"; }
	public String getStopAction() { return "com.velsafen.ajmal.adan.audio.action.STOP"; }
	public String getPreviousAction() { return "com.velsafen.ajmal.adan.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.velsafen.ajmal.adan.audio.action.NEXT"; }
}
