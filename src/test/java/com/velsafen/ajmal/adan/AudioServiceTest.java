/*
 * Drives AudioService and its Audio57356 screen together under Robolectric through a Host, which
 * launches the screen, delivers every intent the app starts to its service and makes each track
 * last Host.TRACK_MS. Each test acts through the screen's views, its menu items or raw PLAY
 * intents. It then moves the main looper's clock with idle so that preparation, the position
 * ticker and track completion all run. Last, it checks the service's state and the screen's
 * labels. tearDown clears the static state that Host.reset knows of, so no current playlist or
 * cache map carries over into the next test.
 */
package com.velsafen.ajmal.adan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Action and extra keys of the service's start intents; a PLAY carrying INDEX names the track
	 * to play by its position in list order.
	 */
	private static final String PLAY = "com.velsafen.ajmal.adan.audio.action.PLAY";
	private static final String INDEX = "com.velsafen.ajmal.adan.extra.TRACK_INDEX";
	/**
	 * Used as the name of the playlists built in the waiting-play test and as the playlist id its
	 * PLAY carries.
	 */
	private static final String SCREEN_PLAYLIST = "Audio57356/playlist_447378_437239_57356";

	@After
	public void tearDown() throws Exception
	{
		// Without this, the broadcast manager singleton, the cache maps and the manager's current
		// playlist would leak from one test into the next.
		Host.reset();
	}

	/**
	 * The main looper is paused, so nothing posted with a delay runs until its clock is moved;
	 * this is how tests let tracks prepare, tick and complete.
	 */
	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(Host host, int id)
	{
		// Casts without a check, so an id that is not a TextView fails the test with a
		// ClassCastException.
		return ((TextView)host.screen.get().findViewById(id)).getText().toString();
	}

	/** Clicks a control of the screen, delivers what it starts and lets the track prepare. */
	private static void click(Host host, int id)
	{
		host.screen.get().findViewById(id).performClick();
		// Delivers the intents the click started, such as a PLAY to AudioService; without it the
		// service would never see the click.
		host.run();
		// Host's MediaInfo prepares each source after 10 ms, so 50 ms leaves the chosen track
		// prepared and playing.
		idle(50);
	}

	/** A launched screen whose autoplay (if any) has started. */
	private static Host launched(Intent intent)
	{
		// A new Host per launch, so each launch gets new service instances and freshly registered
		// binders.
		Host host = new Host();
		host.launch(intent);
		// Lets an autoplayed track get past its 10 ms preparation before the test looks at it.
		idle(50);
		return host;
	}

	private static int current(Host host)
	{
		// A list index, not a shuffle position: with shuffle order 1, 2, 0 the track after 1 reads
		// as 2.
		return host.audio.get().getPlaylist().getCurrentIndex();
	}

	/** A fresh launch plays track 0, AutoPlayTrack picks the track, the notification's launch plays none. */
	@Test
	public void autoplaysOnFreshLaunchOnly()
	{
		Host host = launched(null);
		assertTrue(host.audio.get().isPlaying());
		assertEquals("Adhan Fajr", host.audio.get().getNowPlayingText());
		// The old screen and service are torn down before the next launch builds a new Host.
		host.screen.pause().stop().destroy();
		host.audio.destroy();

		// AutoPlayTrack 2 selects the third list entry rather than track 0.
		host = launched(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(host.audio.get().isPlaying());
		assertEquals("Adhan Madinah", host.audio.get().getCurrentItem().title);
		host.screen.pause().stop().destroy();
		host.audio.destroy();

		host = launched(new Intent().putExtra("fromNotification", true));
		// A launch from the notification must not autoplay: the service stays stopped with no
		// current item, and the duration reads -1 while nothing is loaded.
		assertTrue(host.audio.get().isStopped());
		assertNull(host.audio.get().getCurrentItem());
		assertEquals(-1, host.audio.get().getDuration());
	}

	/** A tapped row plays its asset and the screen shows its title, total time, pause and running time. */
	@Test
	public void tappedRowPlays()
	{
		// Launched as from the notification, so nothing autoplays and the tapped row is the only
		// play.
		Host host = launched(new Intent().putExtra("fromNotification", true));
		RecyclerView list = (RecyclerView)host.screen.get().findViewById(R.id.recycler);

		list.getLayoutManager().findViewByPosition(1).performClick();
		host.run();
		// 1050 ms is 10 ms of preparation plus just over a second of play, so the running time
		// reads 0:01 against a 2000 ms total of 0:02.
		idle(1050);

		AudioService service = host.audio.get();
		assertTrue(service.isPlaying());
		// An asset track plays locally, so it is not counted as streaming.
		assertFalse(service.isStreaming());
		assertEquals(1, current(host));
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
		assertEquals("Adhan Makkah", text(host, R.id.track_title));
		assertEquals("0:02", text(host, R.id.time_total));
		assertEquals("0:01", text(host, R.id.time_current));
		assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, host.screen.get().findViewById(R.id.play).getVisibility());
	}

	/** Pause holds the position, play resumes it, the stop menu item stops and resets the time. */
	@Test
	public void pausePlayStop()
	{
		Host host = launched(null);
		// Half a second of play, so the paused position must be at least 500 ms.
		idle(500);
		click(host, R.id.pause);
		AudioService service = host.audio.get();
		assertTrue(service.isPaused());
		int position = service.getCurrentPosition();
		assertTrue(position >= 500);
		assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.play).getVisibility());
		// A full second of looper time must leave a paused position unchanged.
		idle(1000);
		assertEquals(position, service.getCurrentPosition());

		// leaving the screen stops the time's blink; coming back starts it again
		View time = host.screen.get().findViewById(R.id.time_current);
		host.screen.pause().stop();
		// While the screen is stopped, the label stays visible across a 500 ms blink interval.
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.screen.restart().resume();
		host.run();
		// The visibility sampled right after the resume is the reference, since the blink may be
		// in either phase at that moment.
		int shown = time.getVisibility();
		idle(500);
		assertNotEquals(shown, time.getVisibility());

		// the play button sends the paused track's own index: it resumes, not restarts
		click(host, R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= position);
		assertEquals(0, current(host));

		// The stop item is handed straight to onOptionsItemSelected; run then delivers the stop
		// intent it sends.
		host.screen.get().onOptionsItemSelected(((Toolbar)host.screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
		host.run();
		assertTrue(service.isStopped());
		// A stopped service reports position -1, and the time label falls back to 0:00.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("0:00", text(host, R.id.time_current));
		assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.play).getVisibility());
	}

	/** Next and previous follow the list order, and the shuffled order once shuffling. */
	@Test
	public void previousAndNextInOrderAndShuffled()
	{
		Host host = launched(null);
		// From track 0, next plays track 1, Adhan Makkah, and then track 2.
		click(host, R.id.next);
		assertEquals("Adhan Makkah", host.audio.get().getNowPlayingText());
		click(host, R.id.next);
		assertEquals(2, current(host));
		// repeat off: no track after the last one, the current one plays on
		click(host, R.id.next);
		assertEquals(2, current(host));
		assertTrue(host.audio.get().isPlaying());
		click(host, R.id.prev);
		assertEquals(1, current(host));
		assertTrue(host.audio.get().isPlaying());

		// The shuffle indicator turns shuffling on; the order is then overwritten so that the
		// steps below do not rest on a random order.
		click(host, R.id.indicator_shuffle);
		Playlist playlist = host.audio.get().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
		// Order 1, 2, 0 with track 1 current: next gives 2, next again gives 0, and previous from
		// 0 goes back to 2.
		playlist.shuffleOrder = Arrays.asList(1, 2, 0);
		click(host, R.id.next);
		assertEquals(2, current(host));
		click(host, R.id.next);
		assertEquals(0, current(host));
		assertEquals("Adhan Fajr", text(host, R.id.track_title));
		click(host, R.id.prev);
		assertEquals(2, current(host));
	}

	/** At a track's end, repeat one plays it again, all wraps past the last, off stops after it. */
	@Test
	public void repeatModesAtTrackEnd()
	{
		Host host = launched(null);
		AudioService service = host.audio.get();
		// Successive clicks of the indicator give ONE_TRACK, then ALL_TRACKS, then OFF.
		click(host, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// One TRACK_MS ends track 0; with ONE_TRACK it starts over, so the index stays 0 and the
		// position is back near the start.
		idle(Host.TRACK_MS);
		assertEquals(0, current(host));
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 500);

		click(host, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Jumps to the last track; under ALL_TRACKS its end wraps to track 0, and the extra 50 ms
		// covers its preparation.
		host.screen.get().onItemClicked(2);
		host.run();
		idle(50 + Host.TRACK_MS);
		assertEquals(0, current(host));
		assertTrue(service.isPlaying());

		click(host, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		idle(Host.TRACK_MS);
		// With OFF, the end of track 0 moves on to track 1.
		assertEquals(1, current(host));
		host.screen.get().onItemClicked(2);
		host.run();
		idle(50 + Host.TRACK_MS);
		// The end of track 2 under OFF has no successor: the service stops, keeps index 2 and the
		// label resets to 0:00.
		assertTrue(service.isStopped());
		assertEquals(2, current(host));
		assertEquals("0:00", text(host, R.id.time_current));
	}

	/** A drag of the seek bar moves playback and the time label; the track ends sooner. */
	@Test
	public void seekMovesPlayback()
	{
		Host host = launched(null);
		SeekBar seekBar = (SeekBar)host.screen.get().findViewById(R.id.seekbar);
		// The seek bar's range is the track's duration in milliseconds.
		assertEquals(Host.TRACK_MS, seekBar.getMax());

		// Calls the listener directly with fromUser true, as a drag would, since Robolectric does
		// not simulate the touch.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle(10);
		AudioService service = host.audio.get();
		assertTrue(service.getCurrentPosition() >= 1500);
		// A position a little past 1500 ms shows whole seconds only, so it reads 0:01.
		assertEquals("0:01", text(host, R.id.time_current));
		assertEquals(1500, seekBar.getProgress());
		// From 1500 ms, another 600 ms passes the 2000 ms end, so track 1 is current; without the
		// seek, track 0 would still be playing.
		idle(600);
		assertEquals(1, current(host));
	}

	/** Playing runs in the foreground with the now-playing text; its tap opens the screen. */
	@Test
	public void notificationShowsTrackAndOpensScreen()
	{
		Host host = launched(null);
		// ShadowService keeps the notification given to the last startForeground call.
		ShadowService service = shadowOf(host.audio.get());
		Notification notification = service.getLastForegroundNotification();
		assertEquals("Adhan Fajr", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The content intent's saved Intent shows which activity a tap on the notification opens.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio57356.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		click(host, R.id.next);
		notification = service.getLastForegroundNotification();
		assertEquals("Adhan Makkah", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// a playlist without a screen class opens the package's launch activity
		host.audio.get().getPlaylist().className = null;
		// Prev makes the service post a new notification after the class name was cleared; the
		// test expects the same screen class and extra as before.
		click(host, R.id.prev);
		open = shadowOf(service.getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio57356.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		click(host, R.id.pause);
		// Pausing keeps the service in the foreground; only the stop item takes it out.
		assertFalse(service.isForegroundStopped());
		host.screen.get().onOptionsItemSelected(((Toolbar)host.screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
		host.run();
		assertTrue(service.isForegroundStopped());
	}

	/** A remote track streams from its uri, unless the audio cache holds its downloaded file. */
	@Test
	public void remoteTrackPlaysCachedFileElseStreams() throws Exception
	{
		List<DataSource> sources = new ArrayList<>();
		Host host = new Host();
		// Replaces Host's provider to record every DataSource the player is given, in order, while
		// keeping the same duration and delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 10);
		});
		String a = "http://127.0.0.1:8/a.mp3";
		String b = "http://127.0.0.1:8/b.mp3";
		// The flag marks b as downloaded, and an empty file is created at its cache path so that
		// the file also exists.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFlag(b, true);
		File file = new File(cache.getPath(b));
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Registered under audio_cache.dat, the name this test expects the service to look its
		// cache map up by.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		AudioService service = host.audio.get();
		// Set on the service directly, so no load intent is involved; the tracks have no titles,
		// so the now-playing text is the uri.
		service.setPlaylist(new Playlist.PlaylistBuilder(null, "remote").addTracks(new String[]{a, b}, null, null,
			new String[]{"remote", "remote"}).build());

		host.deliver(new Intent(PLAY, null, host.app, AudioService.class).putExtra(INDEX, 0));
		idle(50);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(a, service.getNowPlayingText());
		host.deliver(new Intent(PLAY, null, host.app, AudioService.class).putExtra(INDEX, 1));
		idle(50);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		// Track a was opened from its uri and track b from the cached file's path, not from its
		// uri.
		assertEquals(Arrays.asList(DataSource.toDataSource(a), DataSource.toDataSource(file.getPath())), sources);

		// a flagged entry whose file is gone streams again
		file.delete();
		host.deliver(new Intent(PLAY, null, host.app, AudioService.class).putExtra(INDEX, 1));
		idle(50);
		assertTrue(service.isStreaming());
		// The third source handed to the player is b's uri again.
		assertEquals(DataSource.toDataSource(b), sources.get(2));
	}

	/**
	 * A play for a playlist the service does not hold waits: it sends the load intent, an expanded
	 * base without tracks keeps it waiting, and the loaded playlist plays the waiting track; a missing
	 * asset then stops with ERROR, shown in the screen's title.
	 */
	@Test
	public void playWaitsForItsPlaylistAndReportsUnopenableTrack() throws Exception
	{
		// A saved playlist whose second track names an asset file that does not exist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, SCREEN_PLAYLIST);
		builder.addTracks(new String[]{"adhan_fajr.ogg", "missing.ogg"}, new String[]{"Fajr", "Missing"}, null,
			new String[]{"asset", "asset"});
		Host host = new Host();
		// Written under the file name that the load intent below names, in PlaylistFile's format.
		DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio57356_playlist.json", 0));
		new Playlist.PlaylistFile(builder.build()).write(out);
		out.close();

		Intent load = Audio57356_PlaylistManager.newLoadIntent(host.app, "Audio57356_playlist.json");
		// PLAY for track 1 of a playlist the service does not hold yet, with a PendingIntent that
		// starts the manager's load of the saved file.
		host.deliver(new Intent(PLAY, null, host.app, AudioService.class).putExtra(INDEX, 1)
			.putExtra("com.velsafen.ajmal.adan.extra.PLAYLIST_ID", SCREEN_PLAYLIST)
			.putExtra("com.velsafen.ajmal.adan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
		// An expanded playlist without tracks must not satisfy the waiting play: the service still
		// holds no playlist.
		AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder(null, SCREEN_PLAYLIST).build());
		idle(10);
		assertNull(host.audio.get().getPlaylist());

		// the screen's start loads the saved playlist too; the service's load comes first
		host.launch(new Intent().putExtra("fromNotification", true));
		// track 1, the waiting one, is the missing asset
		AudioService service = host.audio.get();
		// The waiting track 1 cannot be opened, so the service stops and the screen's title shows
		// the error text.
		assertTrue(service.isStopped());
		assertEquals("Could not get the selected track", text(host, R.id.track_title));

		// a playlist handed over with a good track plays it
		Playlist good = new Playlist.PlaylistBuilder(null, SCREEN_PLAYLIST).addTracks(new String[]{"adhan_makkah.ogg"},
			null, null, new String[]{"asset"}).build();
		// A playlist handed to the service directly; its track has no title, so the screen shows
		// the file name.
		service.setPlaylist(good);
		host.deliver(new Intent(PLAY, null, host.app, AudioService.class).putExtra(INDEX, 0));
		idle(50);
		assertTrue(service.isPlaying());
		assertEquals("adhan_makkah.ogg", text(host, R.id.track_title));
	}
}
